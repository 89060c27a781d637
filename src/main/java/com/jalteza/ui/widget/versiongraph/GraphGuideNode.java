package com.jalteza.ui.widget.versiongraph;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.EmailEntityRepository;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.FileEntityRepository;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionNode;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.resource.ResourceString;
import com.jalteza.infrastructure.resource.ResourceSubstring;
import com.jalteza.infrastructure.resource.TextMetrics;
import com.jalteza.ui.widget.model.StringMetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Model class for a node on the version graph.  This holds the information
 * about a single node: its type, position, bounds, the text shown below it
 * and the files and emails associated with the version it represents.
 */
public class GraphGuideNode {

  private static final Logger logger = Logger.getLogger(GraphGuideNode.class);
  
  // Version graph actions ids
  private static final String ACTION_ID_MAIL_TO = "mail.to";
  private static final String ACTION_ID_SERVER_NODE_INFO = "vg.server.node.info";
  
  
  // the types of nodes on the graph
  public static final int TYPE_NORMAL_NODE = 1;
  public static final int TYPE_SERVER_NODE = 2;
  public static final int TYPE_JUNCTION = 3;
  /**
   * Unconfirmed begin nodes also collect the contributors added to their child; see
   * addContributor.
   */
  public static final int TYPE_UNCONFIRMED_BEGIN = 4;
  public static final int TYPE_UNCONFIRMED_END = 5;
  
  // the subtypes of junction nodes
  public static final int SUBTYPE_JUNCTION_UP = 1;
  public static final int SUBTYPE_JUNCTION_DOWN = 2;
  public static final int SUBTYPE_JUNCTION_BOTH = 3;
  
  
  // Other constants
  public static final int SPACE_BETWEEN_LINES = 1;

  // the current user
  private static IdentityEntity me = null;

  // the type of node
  private int type;
  
  // the subtype of a junction node (up, down or both)
  private int subtype = -1;
  
  // the vertical level this node is drawn at
  private int verticalLevel = -1;
  
  // determines whether this version is from a master document or
  // it is from an attachment (subdocument)
  private boolean isMaster = false;
  
  // display string
  private String label;
  // the link to the child node in the structure
  private GraphGuideNode child;
  // the link to the parent node in the structure
  private GraphGuideNode parent = null;
  // the list of nodes that contributed to this node's creation
  private List contributors = null;
  // an optional array of alternate versions that branch from this version from the first to the last
  private GraphGuideNode[] alternates = new GraphGuideNode[0];

  // uniquely identify this node relative to other nodes
  private Identifier id = null;
  private int index;
  
  // the minimum vertical level for this node
  private int minYLevel;

  // positioning
  private int x;
  private int y;

  // holds the bounds of the whole node
  private Rectangle nodeBounds = new Rectangle(0,0,0,0);
  // holds that bounds of the node's circle 
  private Rectangle nodeImageBounds = new Rectangle(0,0,0,0);
  // holds the bounds of the text message below the node
  private Rectangle infoTextBounds = new Rectangle(0,0,0,0);
  
  // text that is below (under) the node - this is formatted text that
  // can have different fonts, color, etc
  private List infoText;
  
  private long creationTime;

  // whether this node is ratified
  private boolean isRatified = true;
  
  // determines whether a version is part of a conflict buildup
  private boolean isConflictChild = false;
  
  // ids of the email entities associated with this version
  private Identifier[] emailEntityIds = new Identifier[0];
  // and the host repository
  private EmailEntityRepository emailRepository = null;
  // the id to the contributor relative to this node
  private Identifier contributorId;
  
  // the version that this represents (within the version list for the master/attachment)
  private VersionEntity version = null;
  // the generic "wrapper" for the version
  private VersionNode versionNode = null;

  // the files that were created from this version
  private Identifier[] fileEntityIds = new Identifier[0];
  // and their repository
  private FileEntityRepository fileRepository = null;
  // the files that were created from this version (outside of the controlled document repository)
  private File[] files = new File[0];

  // holds the text for the tooltip over the node
  private String toolTip = null;
  
  // appended to text that had to be shortened
  private static final String ELLIPSES = "...";
  
  /**
   * Creates a node of the given type
   *
   * @param type The type of node this is
   */
  public GraphGuideNode( int type ) {
    this.type = type;
    
    // The current user is fetched once and kept in a static shared by every node, so later changes
    // from VGModel.getMe() are not seen.
    if( null == me )
      me = VGModel.getMe();
  }
  
  /**
   * Gets the user that the graph guide is being shown for
   * 
   * @return identity entity representing the user
   */
  public static IdentityEntity getMe() {
    return me;
  }
  
  /**
   * Whether this node is from a top-level master document.  If
   * this returns false, then this is representing a node from a
   * subdocument (attachment of some other master doc)
   *  
   * @return true if it is representing a top-level version, false if not
   */
  public boolean isMaster() {
    return isMaster;
  }
  public void setMaster( boolean master ) {
    isMaster = master;
  }
  
  /**
   * @return Whether this is a normal node type
   */
  public boolean isNormalNode() {
    return ( type == TYPE_NORMAL_NODE ) || ( type == TYPE_SERVER_NODE );
  }
  /**
   * @return Whether this is a junction node who's connection goes up (not going down)
   */
  public boolean isUpJunctionNode() {
    return ( type == TYPE_JUNCTION ) && ( subtype == SUBTYPE_JUNCTION_UP );
  }
  /**
   * @return Whether this is a junction node who's connection goes down (not going up)
   */
  public boolean isDownJunctionNode() {
    return ( type == TYPE_JUNCTION ) && ( subtype == SUBTYPE_JUNCTION_DOWN );
  }
  /**
   * @return Whether this is a junction node who's connection goes down and up
   */
  public boolean isUpDownJunctionNode() {
    return ( type == TYPE_JUNCTION ) && ( subtype == SUBTYPE_JUNCTION_BOTH );
  }
  /**
   * @return Whether this is any kind of junction node
   */
  public boolean isJunctionNode() {
    return type == TYPE_JUNCTION;
  }
  /**
   * @return Whether this is an unconfirmed begin or end node
   */
  public boolean isUnconfirmedNode() {
    return ( type == TYPE_UNCONFIRMED_BEGIN ) || ( type == TYPE_UNCONFIRMED_END );
  }
  /**
   * @return the label for this node
   */
  public String getLabel() {
    return label;
  }
  /**
   * @return Identifier of the node that contributed to this node
   */
  public Identifier getContributorId() {
    return contributorId;
  }
  public void setContributorId( Identifier parentId ) {
    this.contributorId = parentId;
  }
  /**
   * @return Identifier that can uniquely identify this node
   */
  public Identifier getId() {
    return id;
  }
  public void setId( Identifier id ) {
    this.id = id;
  }
  /**
   * @return The version that this node represents
   */
  public VersionEntity getVersion() {
    return version;
  }
  public void setVersion( VersionEntity version ) {
    this.version = version;
  }
  /**
   * @return The version node that this node represents
   */
  public VersionNode getVersionNode() {
    return versionNode;
  }
  public void setVersionNode( VersionNode versionNode ) {
    this.versionNode = versionNode;
  }
  public void setLabel( String label ) {
    this.label = label;
  }
  /**
   * @return the subtype of junction this is
   */
  public int getSubtype() {
    return subtype;
  }
  public void setSubtype( int subtype ) {
    this.subtype = subtype;
  }
  /**
   * @return the type of node this is
   */
  public int getType() {
    return type;
  }
  public void setType( int type ) {
    this.type = type;
  }
  /**
   * @return the index for the node
   */
  public int getIndex() {
    return index;
  }
  public void setIndex( int index ) {
    this.index = index;
  }
  /**
   * @return the minimum y level for this node
   */
  public int getMinYLevel() {
    return minYLevel;
  }
  public void setMinYLevel( int yLevel ) {
    this.minYLevel = yLevel;
  }
  /**
   * @return the vertical level this node is drawn at
   */
  public int getVerticalLevel() {
    return verticalLevel;
  }
  public void setVerticalLevel( int level ) {
    this.verticalLevel = level;
  }
  /**
   * @return the horizontal x position
   */
  public int getX() {
    return x;
  }
  public void setX( int x ) {
    this.x = x;
  }
  /**
   * @return the vertical y position
   */
  public int getY() {
    return y;
  }
  public void setY( int y ) {
    this.y = y;
  }
  /**
   * @return the top y value for the node (vertical position)
   */
  public int getTop() {
    // These edges assume that x and y are the centre of the node's image.
    return getY() - nodeImageBounds.height/2;
  }
  /**
   * @return the bottom y value for the node (vertical position)
   */
  public int getBottom() {
    // Before the bounds have a height, the bottom falls back to the node's centre y.
    if( ( null != nodeBounds ) && ( nodeBounds.height > 0 ) )
      return nodeBounds.y + nodeBounds.height;
    return getY();
  }
  /**
   * @return the right x value for the node (horizontal position)
   */
  public int getRightSide() {
    return getX() + nodeImageBounds.width/2;
  }
  /**
   * @return the left x value for the node (horizontal position)
   */
  public int getLeftSide() {
    return getX() - nodeImageBounds.width/2;
  }
  /**
   * @return the node's bounding area
   */
  public Rectangle getNodeBounds() {
    return nodeBounds;
  }
  public void setNodeBounds( Rectangle bounds ) {
    nodeBounds = bounds;
  }
  /**
   * @return the node's background bounding area
   */
  public Rectangle getNodeImageBounds() {
    return nodeImageBounds;
  }
  public void setNodeImageBounds( Rectangle bounds ) {
    nodeImageBounds = bounds;
  }
  /**
   * @return List of StringMetaData items that have all of the text portions and coloring information
   * for the text displayed below the version node
   */
  public List getInfoText() {
    return infoText;
  }
  /**
   * Builds the list of information that should be drawn.
   * 
   * This list contains all of the information about the string,
   * the color, the link, etc. to be drawn at the given x,y
   * in the given color.
   * 
   * @param gc the graphics context used to measure the text
   */
  public void setInfoTextMetaData( GC gc ) {
    // The layout depends on isPeripheralVisionNode, so the version or version node must be set
    // before this call.
    if ( isPeripheralVisionNode() == false ) {
      generateInfoTextMetaDataForNormalNodes( gc );
    }
    else {
      generateInfoTextMetaDataForPeripheralVisionNodes( gc );
    }
  }
 
  /**
   * Generates the text display metadata for peripheral vision nodes. These nodes are
   * displayed with three lines of text. The first line is a link showing the name of the
   * author of the version. The second and third lines are plain text telling that a
   * newer version has been saved.
   * 
   * @param gc The graphics context used to render the text for the given node
   */
  private void generateInfoTextMetaDataForPeripheralVisionNodes( GC gc ) {
    int curX;
    int curY; 
    int curWidth;
    int curHeight;
    String str;
    String tooltip;
    Point extent;
    
    infoText = new ArrayList();
    
    // the top line shows the author of the version
    str = version.getAuthorLabel();
    // The peripheral layout reads version directly, so version must be set before this is called.
    tooltip = Resources.get( "vgiconlabel.no-version.tooltip", version ).toString();
    extent = gc.textExtent( str );
    // All three lines are centred on x, so the widest line is also the leftmost one, and the
    // minimum left edge plus the maximum width spans every line.
    curX = x - ( extent.x / 2 );
    curY = y;
    curWidth = extent.x;
    curHeight = extent.y;
    // TYPE_LINK marks this line as a link; the hit tests and getClickedLink treat only TYPE_LINK entries
    // as clickable.
    StringMetaData metaData1 =
      new StringMetaData( this, ResourceSubstring.TYPE_LINK,
                          str, tooltip,
                          ACTION_ID_SERVER_NODE_INFO, version,
                          curX, curY,
                          extent.x, extent.y );
    infoText.add( metaData1 );
    
    // in the middle, we show the literal text showing that modifications have been made
    // since the last version was saved
    str = Resources.getString( "vg.has.saved" );
    extent = gc.textExtent( str );
    int tmpX = x - ( extent.x / 2 );
    if ( tmpX < curX ) {
      curX = tmpX;
    }
    if ( extent.x > curWidth ) {
      curWidth = extent.x;
    }
    // TYPE_TEXT lines are plain text and carry no tooltip or action. Their y is provisional and is
    // adjusted after all three extents are known.
    StringMetaData metaData2 =
      new StringMetaData( this, ResourceSubstring.TYPE_TEXT,
                          str, null, 
                          null, null,
                          tmpX, y,
                          extent.x, extent.y );
    infoText.add( metaData2 );
    
    // finally, the bottom shows the literal text indicating that a newer version exists on the server
    str = Resources.getString( "vg.newer.version" );
    extent = gc.textExtent( str );
    tmpX = x - ( extent.x / 2 );
    if ( tmpX < curX ) {
      curX = tmpX;
    }
    if ( extent.x > curWidth ) {
      curWidth = extent.x;
    }
    StringMetaData metaData3 =
      new StringMetaData( this, ResourceSubstring.TYPE_TEXT,
                          str, null, 
                          null, null,
                          tmpX, y,
                          extent.x, extent.y );
    infoText.add( metaData3 );

    // adjust the y locations of the vertical dimensions of these three text objects
    metaData2.setY( metaData2.getY() - metaData2.getHeight() / 2 );
    metaData1.setY( metaData2.getY() - metaData1.getHeight() -
                    GraphGuideNode.SPACE_BETWEEN_LINES );
    metaData3.setY( metaData2.getY() + metaData2.getHeight() +
                    GraphGuideNode.SPACE_BETWEEN_LINES );
    curY = metaData1.getY();
    curHeight = metaData3.getY() + metaData3.getHeight() - curY;

    // set the resultant rectangle that surrounds these three items of metadata
    infoTextBounds = new Rectangle( curX, curY,
                                    curWidth, curHeight );
    // Both bounds are set to the same Rectangle instance as the text area, so hit tests on the
    // node or the icon cover the whole text block. Mutating one of these rectangles changes all
    // three.
    nodeBounds = infoTextBounds;
    nodeImageBounds = infoTextBounds;
  }
  
  /**
   * Shortens the string as needed when it needs to fit within the available width.
   * 
   * @param textMetrics the text metrics used to compute width
   * @param str the string we are going to shorten as needed
   * @param availWidth available width we need to shorten the string to
   * @return a string that does not extend beyond the available width
   */
  private String shortenStringAsNeeded( TextMetrics textMetrics, String str, int availWidth ) {
    int width = textMetrics.computeWidth( str );
    if ( width <= availWidth ) {
      return str;
    }
    
    // the resultant string must have ellipses at the end so we
    // will need to make room for it when shortening the rest of the string
    int ellipsesWidth = textMetrics.computeWidth( ELLIPSES );
    
    // begin computing the shortened string by just removing
    // characters one by one until we get something that fits
    do {
      str = str.substring( 0, str.length() - 1 );
      width = textMetrics.computeWidth( str );
      if ( ( width + ellipsesWidth ) <= availWidth ) {
        return str + ELLIPSES;
      }
    }
    while ( ( str.length() > 0 ) && ( ( width + ellipsesWidth ) > availWidth ) );
    
    // oh well, best we can do now is to just show ellipses
    return ELLIPSES;
  }
  
  /**
   * Generates the text display metadata for a normal flavor node
   * 
   * @param gc The graphics context that is used to draw normal nodes
   */
  private void generateInfoTextMetaDataForNormalNodes( GC gc ) {
    // get the formatted label text for the node
    ResourceString str = Resources.get( "vg.largebox.label",
                                        getVersionNode(),
                                         gc );
    List boundList = new ArrayList();
    List metaList;
    List lineList;
    List stringList;
    int curY;
    int curX;
    int curHeight;
    int curWidth;

    // separate the string into each of the lines
    infoText = new ArrayList();
    lineList = new ArrayList();
    metaList = new ArrayList();
    stringList = str.getSubstrings();
    
    // Text starts 6 pixels below the node's image, so nodeImageBounds must already be laid out
    // before this is called.
    curY = nodeImageBounds.y + nodeImageBounds.height + 6;
    curX = nodeImageBounds.x;
    curWidth = 0;
    curHeight = 0;
    Iterator iter = stringList.iterator();
    while ( iter.hasNext() ) {
      ResourceSubstring subStr = ( ResourceSubstring )iter.next();
      
      // a line break was found, so we need to add the cumulated line to the metadata for the view
      if ( ResourceSubstring.TYPE_CONTROL == subStr.getType() ) {
        Point topLeft;
        int i;
        int size;
        
        topLeft = horizontalCenterText( new Point( curWidth, curHeight ),
                                        curX, curY, nodeImageBounds.width );
        
        // add the large background rectangle which will house all of the text lines
        boundList.add( new Rectangle( topLeft.x, topLeft.y, curWidth, curHeight ) );
        
        // setup the line and keep track of its width for proper column alignment
        int curSize = 0;
        size = lineList.size();
        for ( i = 0; i < size; i++ ) {
          StringMetaData lineMetaData = ( StringMetaData )lineList.get( i );
          lineMetaData.setX( topLeft.x + curSize );
          metaList.add( lineMetaData );
          curSize = curSize + lineMetaData.getWidth();
        }
        

        // build up the next line a fresh
        lineList = new ArrayList();
        
        // add the height plus line separation as needed
        curY = curY + curHeight + GraphGuideNode.SPACE_BETWEEN_LINES;
        curWidth = 0;
        curHeight = 0;
        continue;
      }
        
      // accumulate the width as we go through each individual substring
      curWidth = curWidth + subStr.getWidth();
      if ( subStr.getHeight() > curHeight ) {
        curHeight = subStr.getHeight();
      }

      // create the new substring metadata object
      StringMetaData subStrMetaData = 
        new StringMetaData( this,
                            subStr.getType(),
                            subStr.getSubstring(), 
                            subStr.getTooltip(),
                            subStr.getLinkAction(),
                            subStr.getLinkArg(),
                            -1, curY,
                            subStr.getWidth(),
                            subStr.getHeight() );
      
      // and then add the current substring to the line
      lineList.add( subStrMetaData );
    }

    // add the last line if there is anything to add
    if ( 0 != curWidth ) {
      Point topLeft = horizontalCenterText( new Point( curWidth, curHeight ),
                                            curX, curY, nodeImageBounds.width );
      
      // add the larger background rectangle that will house all of the found lines
      boundList.add( new Rectangle( topLeft.x , topLeft.y, curWidth, curHeight ) );
      
      // setup the line and keep track of its width for proper column alignment
      int curSize = 0;
      int size = lineList.size();
      for ( int i = 0; i < size; i++ ) {
        StringMetaData lineMetaData = ( StringMetaData )lineList.get( i );
        lineMetaData.setX( topLeft.x + curSize );
        metaList.add( lineMetaData );
        curSize = curSize + lineMetaData.getWidth();
      }
    }
    
    // take the left most line bounds and add up the heights of all lines,
    // with one pixel of separation between them
    infoText = metaList;
    // curX starts at the image's right edge so that any real line replaces it. With no lines, the
    // bounds end up zero-sized at that edge.
    curX = nodeImageBounds.x + nodeImageBounds.width;
    curY = nodeImageBounds.y + nodeImageBounds.height + 6;
    
    curWidth = 0;
    curHeight = 0;
    iter = boundList.iterator();
    while ( iter.hasNext() ) {
      Rectangle bound = ( Rectangle )iter.next();
      // Lines are centred, so the leftmost line is the widest, and its width is taken as the width
      // of the whole block.
      if ( bound.x < curX ) {
        curX = bound.x;
        curWidth = bound.width;
      }
      
      // The heights are summed with a 1 pixel gap between lines. Example: lines of 12, 12 and 14
      // give 12+1+12+1+14 = 40.
      if ( curHeight > 0 ) {
        curHeight = curHeight + GraphGuideNode.SPACE_BETWEEN_LINES;
      }
      curHeight = curHeight + bound.height;
    }
    
    // then, get the background to hold the entire label set
    infoTextBounds = new Rectangle( curX, curY,
                                    curWidth, curHeight );
  }

  public Rectangle getInfoTextBounds() {
    return infoTextBounds;
  }

  /**
   * @return time (milliseconds since the epoch) that this node was created
   */
  public long getCreationTime() {
    return creationTime;
  }
  public void setCreationTime( long time ) {
    creationTime = time;
  }
  /**
   * @return The child for this node, null if nothing is showing after this node
   */
  public GraphGuideNode getChild() {
    return child;
  }
  public void setChild( GraphGuideNode child ) {
    this.child = child;
    // Only a non-null child gets its parent link set; passing null leaves the previous child's
    // parent link as it was.
    if ( null != child ) {
      child.setParent( this );
    }
  }
  /**
   * @return The parent for this node, null if nothing is showing before this node
   */
  public GraphGuideNode getParent() {
    return parent;
  }
  protected void setParent( GraphGuideNode parent ) {
    this.parent = parent;
  }
  /**
   * @return The nearest parent that is a normal node, null if there is none
   */
  public GraphGuideNode getNormalParent() {
    GraphGuideNode parentNode = getParent();
    while ( null != parentNode ) {
      if ( parentNode.isNormalNode() ) {
        return parentNode;
      }
      parentNode = parentNode.getParent();
    }
    return null;
  }
  /**   
   * @return the list of contributors for this node
   */
  public List getContributors() {
    return contributors;
  }
  public void addContributor( GraphGuideNode contrib ) {
    // A contributor of a node whose parent is an unconfirmed begin node is also recorded on that
    // parent, recursively up a chain of such parents. Duplicates are not filtered.
    if(( null != parent ) && ( parent.getType() == TYPE_UNCONFIRMED_BEGIN )){
      parent.addContributor( contrib );
    }
    
    if ( null == contributors ) {
      contributors = new ArrayList();
    }
    contributors.add( contrib );
  }
  
  /**
   * @return the left most contributor of this node
   */
  public GraphGuideNode getLeftMostContributor() {
    GraphGuideNode topNode = null;
    
    if( null != contributors ) {
      if ( contributors.size() == 1 ) {
        topNode = ( GraphGuideNode )contributors.get( 0 );
      }
      else {
        GraphGuideNode testNode;
        topNode = ( GraphGuideNode )contributors.get( 0 );
        int size = contributors.size();
        // The contributor with the smallest x wins, and on a tie the earlier one is kept. The
        // result is null when no contributor has been added.
        for( int i = 1; i < size; i++ ) {
          testNode = ( GraphGuideNode )contributors.get( i );
          if( testNode.getX() < topNode.getX() ) {
            topNode = testNode;
          }
        }
      }
    }
    return topNode;
  }
  
  /**
   * @return the array of alternate versions
   */
  public GraphGuideNode[] getAlternates() {
    return alternates;
  }
  /**
   * @return whether this node has been marked as having a conflict
   */
  public boolean isConflictChild() {
    return isConflictChild;
  }
  public void setConflictChild( boolean state ) {
    isConflictChild = state;
  }
  /**
   * @return whether this node is ratified (true) or needs ratification (false)
   */
  public boolean isRatified() {
    return isRatified;
  }
  public void setRatified( boolean state ) {
    this.isRatified = state;
  }
  /**
   * @return whether this is a peripheral vision node
   */
  public boolean isPeripheralVisionNode() {
    // The version node takes priority over the version. With neither set, the node is treated as
    // normal.
    if( null != versionNode )
      return versionNode.isPeripheralVisionNode();
    else if( null != version )
      return version.isPeripheralVisionNode();
    
    return false;
  }
  /**
   * @return if this has at least one email entity associated with it
   */
  public boolean hasEmails() {
    return null != emailEntityIds && 0 < emailEntityIds.length;
  }
  /**
   * @return the set of email entity objects for this node
   */
  public EmailEntity[] getEmailEntities() {
    if( null != emailRepository ) {
      // Ids the repository cannot find are skipped, so the result may be shorter than
      // emailEntityIds. With no repository set, an empty array is returned.
      List emails = new ArrayList( emailEntityIds.length );
      for( int i = 0; i < emailEntityIds.length; i++ ) {
        EmailEntity email = emailRepository.find( emailEntityIds[i] );
        if( null != email ){
          emails.add( email );
        }
      }
      return ( EmailEntity[] )emails.toArray( new EmailEntity[0] );
    }
    return new EmailEntity[0];
  }
  /**
   * Sets the list of email entities associated with this node
   * 
   * @param emailEntities array of all of the email entities for this node
   */
  public void setEmailEntities( EmailEntity[] emailEntities ) {
    emailEntityIds = new Identifier[ emailEntities.length ];
    // With an empty array the ids are cleared, but emailRepository and toolTip keep any earlier
    // values unless debug logging rewrites the tooltip. A null array throws on the length read
    // above.
    if( 0 < emailEntities.length ) {
      // The repository and tooltip come from the version's display email entity, which need not be
      // emailEntities[0] itself; only the ids are taken from every element of the array.
      EmailEntity curEmailEntity = ( EmailEntity )
                                   emailEntities[0].getVersion().getEmailEntityForDisplay();
      // get the repositories from the email entity
      emailRepository = ( EmailEntityRepository )curEmailEntity.getRepository();

      // populate the tooltip with information about the email
      String ccStr = curEmailEntity.getCcValue();
      String bccStr = curEmailEntity.getBccValue();
      toolTip = "To: " + curEmailEntity.getToValue();
      // CC and BCC appear only when non-empty, and a null subject shows as "none". The result
      // reads like "To: x, CC: y, From: z, Subject: none, In Folder: f".
      toolTip += (( null != ccStr && 0 < ccStr.length() ) ? ", CC: " + ccStr : "" );
      toolTip += (( null != bccStr && 0 < bccStr.length() ) ? ", BCC: " + bccStr : "" );
      toolTip += ", From: " + getFromValue( curEmailEntity );
      toolTip += ", Subject: " + ((curEmailEntity.getSubjectValue() != null)? curEmailEntity.getSubjectValue() : "none");
      toolTip += ", In Folder: " + curEmailEntity.getFolderName();
      
      // In debug mode version must be set, along with its document and master, or building the
      // tooltip throws.
      if ( logger.isDebugEnabled() ) {
        toolTip = toolTip + "\nVersion Id: " + version.getId().toString();
        toolTip = toolTip + "\nDocument Id: " + version.getDocument().getId().toString();
        toolTip = toolTip + "\nMaster Document Id: " + version.getDocument().getMaster().getId().toString();
      }

      // set the ids from the entities
      for( int i = 0; i < emailEntities.length; i++ )
        emailEntityIds[i] = emailEntities[i].getId();
    }
    else if ( logger.isDebugEnabled() ) {
      toolTip = "Version Id: " + version.getId().toString();
      toolTip = toolTip + "\nDocument Id: " + version.getDocument().getId().toString();
      toolTip = toolTip + "\nMaster Document Id: " + version.getDocument().getMaster().getId().toString();
    }
  }
  /**
   * @return if this has at least one file associated with it
   */
  public boolean hasFiles() {
    return null != fileEntityIds && 0 < fileEntityIds.length;
  }
  /**
   * @return the set of file entity objects for this node
   */
  public FileEntity[] getFileEntities() {
    if( null != fileRepository ) {
      // As with emails, ids that are missing from the repository are dropped from the result.
      List fileEntities = new ArrayList( fileEntityIds.length );
      for( int i = 0; i < fileEntityIds.length; i++ ) {
        FileEntity file = ( FileEntity )fileRepository.findById( fileEntityIds[i] );
        if ( null != file ) {
          fileEntities.add( file );
        }
      }
      return ( FileEntity[] )fileEntities.toArray( new FileEntity[0] );
    }
    return new FileEntity[0];
  }
  
  /**
   * Sorts the file entities so that non-archived files come before archived
   * and temporary files.
   * 
   * @param fileEntities the file entities to sort
   * @return the sorted array of file entities
   */
  private FileEntity[] sortFileEntitiesByType( FileEntity[] fileEntities ) {
    FileEntity[] sortedFileEntities = new FileEntity[ fileEntities.length ];
    List sortedList = new ArrayList();
    int i, j;
    
    // Non-archived files are inserted before the first archived or temporary entry, so they keep
    // their input order. Archived and temporary files are appended in arrival order. Example: [A
    // archived, T temporary, N normal] builds [A], then [T, A], then [N, T, A].
    for ( i = 0; i < fileEntities.length; i++ ) {
      FileEntity entityToAdd = fileEntities[i];
      boolean fileAdded = false;
      
      // non-archived files are inserted before the first archived or temporary file
      if ( !entityToAdd.isCategoryArchived() ) {
        int size = sortedList.size();
        for( j = 0; j < size; j++ ) {
          FileEntity sortedEntityToCheck = ( FileEntity )sortedList.get( j );
          
          if ( sortedEntityToCheck.isCategoryArchived() ) {
            sortedList.add( j, entityToAdd );
            fileAdded = true;
            break;
          }
          else if ( sortedEntityToCheck.isTemporary() ) {
            sortedList.add( j, entityToAdd );
            fileAdded = true;
            break;
          }
        }
      }
      
      if ( fileAdded == false ) {
        sortedList.add( entityToAdd );
      }
    }
    // The target array has exactly the list's size, so toArray fills and returns that same array.
    return ( FileEntity[] )sortedList.toArray( sortedFileEntities );
  }
  
  /**
   * Sets the list of file entities associated with this node
   * 
   * @param fileEntities array of all of the file entities for this node
   */
  public void setFileEntities( FileEntity[] fileEntities ) {
    // sort the file entities
    fileEntities = sortFileEntitiesByType( fileEntities );
    
    // now, set them as usual with the sorted list assuming one or more file entities exist
    fileEntityIds = new Identifier[ fileEntities.length ];
    if( 0 < fileEntities.length ) {
      FileEntity fileEntity = fileEntities[0];
      // get the repositories from the file entity
      fileRepository = ( FileEntityRepository )fileEntity.getRepository();

      // store the file name in the tool tip if there aren't any emails
      // with this node (notes that emails have the priority on tooltip naming)
      if ( ( null == emailEntityIds ) || ( 0 == emailEntityIds.length ) ) {
        // After sorting, a non-archived file always comes before every archived one, so the
        // preserved label is shown only when every file is archived.
        if ( fileEntity.isCategoryArchived() == false ) {
          toolTip = fileEntities[0].getPath();
        }
        else { // shows preserved node in v graph tooltip
          toolTip = Resources.getString( "vg.preserved" );
        }
        if (logger.isDebugEnabled()) {
          toolTip = toolTip + "\nVersion Id: " + version.getId().toString();
          toolTip = toolTip + "\nDocument Id: " + version.getDocument().getId().toString();
          toolTip = toolTip + "\nMaster Document Id: " + version.getDocument().getMaster().getId().toString();
        }
      }

      // set the ids from the entities
      for( int i = 0; i < fileEntities.length; i++ )
        fileEntityIds[i] = fileEntities[i].getId();
    }
    else if ( logger.isDebugEnabled() ) {
      toolTip = "Version Id: " + version.getId().toString();
      toolTip = toolTip + "\nDocument Id: " + version.getDocument().getId().toString();
      toolTip = toolTip + "\nMaster Document Id: " + version.getDocument().getMaster().getId().toString();
    }
  }
  /**
   * @return the set of files associated with this node
   */
  public File[] getFiles() {
    return this.files;
  }
  public void setFiles( File[] files ) {
    this.files = files;
  }
  /**
   * Adds an alternate version to the current list of alternate versions
   */
  public void addAlternate( GraphGuideNode alternate ) {
    // This check runs only when the JVM has assertions enabled; otherwise a null entry is stored.
    assert( null != alternate );
    
    // The array grows by one on every add, keeping the alternates ordered from first to last
    // added.
    GraphGuideNode[] newAltVersions = new GraphGuideNode[ alternates.length + 1 ];
    
    for( int i = 0; i < alternates.length; i++ )
      newAltVersions[ i ] = alternates[ i ];

    // set the new alternates and point to the last spot so we can add the new one
    // to the list
    alternates = newAltVersions;
    alternates[ alternates.length - 1 ] = alternate;
  }
  /**
   * Removes the given alternate version from the current alternate version list if it
   * is matched via the equals method
   */
  public GraphGuideNode removeAlternate( GraphGuideNode alternate ) {
    GraphGuideNode alt;

    // don't bother if the list is null or has no items
    if( ( null == alternates ) || ( 0 == alternates.length ) )
      return null;
    
    // straight iterate looking for the first match
    for( int i = 0; i < alternates.length; i++ ) {
      alt = alternates[ i ];
      if( alternate.equals( alt ) ) {
        // only the first match is removed
        boolean hasRemoved = false;
        
        // copies over the other alternates that were not matched
        GraphGuideNode[] newAltVersions = new GraphGuideNode[ alternates.length - 1 ];
        int newCount = 0;
        for( int j = 0; j < alternates.length; j++ ) {
          GraphGuideNode oldAlt = alternates[ j ];
          if( !hasRemoved && alternate.equals( oldAlt ) ) {
            hasRemoved = true;
          }
          else {
            newAltVersions[ newCount++ ] = oldAlt;
          }
        }
        
        // replace the old alternates and return the one we found to be
        // a match
        alternates = newAltVersions;
        return alt;
      }
    }
    
    return null;
  }

  /**
   * Carries out a shallow comparison of a node to this one
   */
  public boolean equals( GraphGuideNode compareNode ) {
    if ( ( null != compareNode ) && ( getType() == compareNode.getType() ) ) {
      if ( getId().equals( compareNode.getId() ) ) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * @return string representation that is very detailed in order to debug the node.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    
    String strType = "unknown";
    String strSubType = "unknown";
    
    // Unconfirmed begin and end nodes print as "unknown" here.
    switch(type) {
      case TYPE_NORMAL_NODE:
        strType = "TYPE_NORMAL_NODE";
        break;
      case TYPE_SERVER_NODE:
        strType = "TYPE_SERVER_NODE";
        break;
      case TYPE_JUNCTION:
        strType = "TYPE_JUNCTION";
        break;
    }
    switch(subtype) {
      case SUBTYPE_JUNCTION_UP:
        strSubType = "SUBTYPE_JUNCTION_UP";
        break;
      case SUBTYPE_JUNCTION_DOWN:
        strSubType = "SUBTYPE_JUNCTION_DOWN";
        break;
      case SUBTYPE_JUNCTION_BOTH:
        strSubType = "SUBTYPE_JUNCTION_BOTH";
        break;
    }
    
    // output this node only
    buffer.append( "\r\n* * * " + this.getClass().getName() + "@" + hashCode() + "* * *\r\n" );
    buffer.append( "  type: " + strType + "\r\n");
    buffer.append( "  subtype: " + strSubType + "\r\n");
    buffer.append( "  label: " + label + "\r\n" );
    buffer.append( "  index: " + index + "\r\n" );
    buffer.append( "  x: " + x + ", y: " + y + "\r\n" );
    buffer.append( "  creationTime: " + creationTime + "\r\n" );
    buffer.append( "  isRatified: " + isRatified + "\r\n" );
    buffer.append( "  isMaster: " + isMaster + "\r\n" );
    buffer.append( "  nodeBounds: " + nodeBounds + "\r\n" );
    buffer.append( "  contributorId: " + contributorId );
    buffer.append( "  parent: " + ( ( parent != null ) ? parent.getClass().getName() + "@" + parent.hashCode() : "none" ) + "\r\n" );
    buffer.append( "  child: " + ( ( child != null ) ? child.getClass().getName() + "@" + child.hashCode() : "none" ) + "\r\n" );

    if ( null == files || 0 == files.length ) {
      buffer.append( "  files: none\r\n" );
    }
    else {
      for ( int i = 0; i < files.length; i++ ) {
        File file = files[i];
        buffer.append( "  file: " + file.getAbsolutePath() + "\r\n" );
      }
    }
    
    if ( null == fileEntityIds || 0 == fileEntityIds.length ) {
      buffer.append( "  fileEntities: none\r\n" );
    }
    else {
      // Every stored id is looked up again in the repository each time this string is built.
      if ( null != fileRepository ) {
        for ( int i = 0; i < fileEntityIds.length; i++ ) {
          FileEntity file = (FileEntity)fileRepository.findById( fileEntityIds[i] );
          if ( null != file )
            buffer.append( "  fileEntity: " + file.getPath() + "\r\n" );
        }
      }
      else {
        buffer.append( "  NO FILE REPOSITORY, CAN'T LOOK UP FILEENTITY OBJECTS\r\n" );
      }
    }
    
    if ( null == emailEntityIds || 0 == emailEntityIds.length ) {
      buffer.append( "  emailEntities: none\r\n" );
    }
    else {
      if ( null != emailRepository ) {
        for ( int i = 0; i < emailEntityIds.length; i++ ) {
          EmailEntity emailEntity = emailRepository.find( emailEntityIds[i] );
          if ( null != emailEntity )
            buffer.append( "  emailEntity: folder=" + emailEntity.getFolderName() +
                         ", from=" + emailEntity.getFromValue() +
                         ", to=" + emailEntity.getToValue() +
                         ", subject=" + emailEntity.getSubjectValue() + "\r\n" );
        }
      }
      else {
        buffer.append( "  NO EMAIL REPOSITORY, CAN'T LOOK UP EMAILENTITY OBJECTS\r\n" );
      }
    }
    
    if( ( null == alternates ) || ( 0 == alternates.length ) ) {
      buffer.append( "  alternates: none\r\n" );
    }
    else {
      for ( int i = 0; i < alternates.length; i++ ) {
        GraphGuideNode altVersion = alternates[i];
        buffer.append( "  alternate: " + ( ( altVersion != null ) ? altVersion.getClass().getName() + "@" + altVersion.hashCode() : "none" ) + "\r\n" );
      }
    }
    
    return buffer.toString();
  }
  
  /**
   * Determines if the test point is inside the node given the current location
   */
  public boolean isInsideNode( int testX, int testY ) {
    // All rectangle tests are half-open: the left and top edges are inside, the right and bottom
    // edges are outside.
    if ( ( ( testX >= nodeBounds.x ) && ( testY >= nodeBounds.y ) ) &&
         ( ( testX < ( nodeBounds.x + nodeBounds.width ) ) && ( testY < ( nodeBounds.y + nodeBounds.height ) ) ) ) {
      return true;
    }
    else if ( ( ( testX >= infoTextBounds.x ) && ( testY >= infoTextBounds.y ) ) &&
              ( ( testX < ( infoTextBounds.x + infoTextBounds.width ) ) && ( testY < ( infoTextBounds.y + infoTextBounds.height ) ) ) ) {
      return true;
    }

    return false;
  }
  /**
   * Determines if the test point is inside the node given the current location
   */
  public boolean isInsideNode( Point testPt ) {
    return isInsideNode( testPt.x, testPt.y );
  }

  /**
   * Determines if the test point is inside the node's icon area (the graphic portion)
   */
  public boolean isInsideIcon(int testX, int testY) {
    if ( ( ( testX >= nodeImageBounds.x ) && ( testY >= nodeImageBounds.y ) ) &&
         ( ( testX < ( nodeImageBounds.x + nodeImageBounds.width ) ) && ( testY < ( nodeImageBounds.y + nodeImageBounds.height ) ) ) ) {
      return true;
    }
    return false;
  }
  /**
   * Determines if the test point is inside the node's icon area (the graphic portion)
   */
  public boolean isInsideIcon(Point testPt) {
    return isInsideIcon( testPt.x, testPt.y );
  }

  /**
   * Determines if the test point is inside any link in the node's infoText links
   */
  public boolean isInsideLink(int testX, int testY) {
    if ( ( ( testX >= infoTextBounds.x ) && ( testY >= infoTextBounds.y ) ) &&
         ( ( testX < ( infoTextBounds.x + infoTextBounds.width ) ) && ( testY < ( infoTextBounds.y + infoTextBounds.height ) ) ) ) {
      // infoText is null until setInfoTextMetaData has run, so that call must come before any link
      // test.
      Iterator iter = infoText.iterator();
      while ( iter.hasNext() ) {
        StringMetaData metaData = ( StringMetaData )iter.next();
        if ( ( metaData.getType() == ResourceSubstring.TYPE_LINK ) &&
             ( ( testX >= metaData.getX() ) && ( testY >= metaData.getY() ) ) &&
             ( ( testX < ( metaData.getX() + metaData.getWidth() ) ) && ( testY < ( metaData.getY() + metaData.getHeight() ) ) ) ) {
          return true;
        }
      }
    }
    return false;
  }
  /**
   * Determines if the test point is inside any link in the node's infoText links
   */
  public boolean isInsideLink(Point testPt) {
    return isInsideLink( testPt.x, testPt.y );
  }
  /**
   * @return The string metadata item for the given link
   */
  public StringMetaData getClickedLink(int testX, int testY) {
    // Unlike isInsideLink there is no bounds prefilter; the first link in list order that contains
    // the point is returned.
    Iterator iter = infoText.iterator();
    while ( iter.hasNext() ) {
      StringMetaData metaData = ( StringMetaData )iter.next();
      if ( ( metaData.getType() == ResourceSubstring.TYPE_LINK ) &&
           ( ( testX >= metaData.getX() ) && ( testY >= metaData.getY() ) ) &&
           ( ( testX < ( metaData.getX() + metaData.getWidth() ) ) && ( testY < ( metaData.getY() + metaData.getHeight() ) ) ) ) {
        return metaData;
      }
    }
    return null;
  }
  /**
   * @return The string metadata item for the given link
   */
  public StringMetaData getClickedLink(Point testPt) {
    return getClickedLink( testPt.x, testPt.y );
  }
  /**
   * @return the tooltip when over the node's circle or the link for one of the strings below the node
   */
  public String getToolTip( Point testPt ) {
    return getToolTip( testPt.x, testPt.y );
  }
  /**
   * @return the tooltip when over the node's circle or the link for one of the strings below the node
   */
  public String getToolTip( int testX, int testY ) {
    // A link's tooltip takes priority over the node's own tooltip.
    if ( ( ( testX >= infoTextBounds.x ) && ( testY >= infoTextBounds.y ) ) &&
         ( ( testX < ( infoTextBounds.x + infoTextBounds.width ) ) && ( testY < ( infoTextBounds.y + infoTextBounds.height ) ) ) ) {
      Iterator iter = infoText.iterator();
      while ( iter.hasNext() ) {
        StringMetaData metaData = ( StringMetaData )iter.next();
        if ( ( metaData.getType() == ResourceSubstring.TYPE_LINK ) &&
             ( ( testX >= metaData.getX() ) && ( testY >= metaData.getY() ) ) &&
             ( ( testX < ( metaData.getX() + metaData.getWidth() ) ) && ( testY < ( metaData.getY() + metaData.getHeight() ) ) ) ) {
          return metaData.getToolTip();
        }
      }
    }
    
    // Peripheral vision nodes never show the node tooltip, because their image bounds are the same
    // as their text area.
    if ( isPeripheralVisionNode() == false ) {
      if ( ( ( testX >= nodeImageBounds.x ) && ( testY >= nodeImageBounds.y ) ) &&
           ( ( testX < ( nodeImageBounds.x + nodeImageBounds.width ) ) && ( testY < ( nodeImageBounds.y + nodeImageBounds.height ) ) ) ) {
        return toolTip;
      }
    }
    return null;
  }

  /**
   * Checks the alternates for the given node
   *
   * @return true if the node is found as an alternate, false if not found
   */
  public boolean hasAlternate( GraphGuideNode node ) {
    GraphGuideNode alternate;

    for( int i=0; i < alternates.length; i++ ) {
      alternate = alternates[i];

      // Only ids are compared here, not types, unlike equals. A null node, or an alternate with a
      // null id, throws.
      if ( alternate.getId().equals( node.getId() ) ) {
        return true;
      }
    }

    return false;
  }
  
  /**
   * Determines whether this node is found in the child chain of the parent in question
   */
  public boolean isChildOf( GraphGuideNode parent) {
    // The walk starts at the parent's child, so a node is never reported as its own child. The
    // match is on type, subtype and id, not on identity.
    for ( GraphGuideNode curNode = parent.getChild(); null != curNode; curNode = curNode.getChild() ) {
      if (( curNode.getType() == type ) && ( curNode.getSubtype() == subtype ) && ( curNode.getId().equals( id ))) {
        return true;
      }
    }
    
    return false;
  }
  
  public boolean parentInList( List parentList ) {
    Iterator iter = parentList.iterator();
    while ( iter.hasNext() ) {
      GraphGuideNode nodeFromList = ( GraphGuideNode )iter.next();
      if ( isChildOf( nodeFromList ) ) {
        return true;
      }
    }
    return false;
  }
  
  public boolean normalParentInArray( GraphGuideNode[] parentList ) {
    for ( int i = 0; i < parentList.length; i++ ) {
      GraphGuideNode nodeFromList = parentList[i];
      if ( ( nodeFromList.isNormalNode() ) && ( isChildOf( nodeFromList ) ) ) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Determines whether the node in question is a descendant of this node
   */
  public boolean hasDescendant( GraphGuideNode descendant ) {
    List visitedList = new ArrayList();
    return traverseToFindDescendant( this, descendant, visitedList );
  }
  
  /**
   * Does a deep traversal down all branches to locate the node that is being looked for
   */
  private boolean traverseToFindDescendant( GraphGuideNode root, GraphGuideNode findNode, List visitedList ) {
    // check the visited list for this node
    if ( true == visitedList.contains( root.getId() ) ) {
      return false;
    }
    // The root itself is checked first, so hasDescendant(this) returns true when this node has a
    // non-null id.
    for ( GraphGuideNode curNode = root; null != curNode; curNode = curNode.getChild() ) {
      // add the node to the visited list
      visitedList.add( curNode.getId() );
      
      // check for a matching id for this node
      if ( ( null != curNode.getId() ) && ( curNode.getId().equals( findNode.getId() ) ) ) {
        return true;
      }
      
      // this provides the brute force aspect of the search, we have to
      // look at all of the alternates
      GraphGuideNode[] alternates = curNode.getAlternates();
      for ( int i = 0; i < alternates.length; i++ ) {
        if ( traverseToFindDescendant( alternates[i], findNode, visitedList ) ) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Determine correct starting point to get a centered string of text
   */
  private Point horizontalCenterText( Point extent, int rectX, int rectY, int rectWidth ) {
    // Both halves are rounded separately. Example: rectX=100, rectWidth=21 and a text width of 40
    // give 100 + 11 - 20 = 91.
    return new Point( rectX + Math.round( rectWidth/2f ) - Math.round( extent.x/2f ), rectY );
  }
  
  private String getFromValue( EmailEntity emailEntity ) {
    String name = emailEntity.getFromValue();
    // A missing sender falls back to the version's author label, and then to the unknown-user text
    // when there is no version.
    if( null == name ) {
      if( null != emailEntity.getVersion() )
        name = emailEntity.getVersion().getAuthorLabel();
      else
        name = Resources.getString( "global.unknownuser" );
    }
    
    return name;
  }

}
