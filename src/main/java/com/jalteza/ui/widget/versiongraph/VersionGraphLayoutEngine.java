package com.jalteza.ui.widget.versiongraph;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.document.VersionNode;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.identifier.Identifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The <code>VersionGraphLayoutEngine</code> class contains the code that drives
 * the version graph layout.  It starts with a version tree and creates a list of
 * graph guides that the version graph component uses to paint the version graph.
 */
public class VersionGraphLayoutEngine{

	private static final Logger logger = Logger.getLogger(VersionGraphLayoutEngine.class);
	/**
	 * traverseVersionTree only appends to modelList and visitedMap, so layoutGraph expects both to
	 * start empty.
	 */
	private List modelList = new ArrayList();
	private GraphGuideNode modelRoot;
	private Map visitedMap = new HashMap();
	private List visitedList = new ArrayList();

	public List getNodeList(){
		// Returns the field itself; each layoutGraph call replaces it with a new sorted list.
		return modelList;
	}

	/**
	 *  Method sets the x,y location of the graph guides.
	 */

	public GraphGuideNode layoutGraph(VersionNode curNode){
		//
		//  Generate model.
		//
		modelRoot = traverseVersionTree(curNode, new HashMap(), true, null, 0);
		//
		// Create a list of model nodes in the order that 
		// they should appear on the screen.
		//
		modelList = sortModelList();
		//
		// Create strut and band matrices to calculate spacing in the graph.
		//
		visitedList = new ArrayList();
		// The matrices are built even for an empty model; both are then 0 by 0.
		int[][] struts = generateSpacingMatrix(getIntProperty("vg.x.all.strut"),
													getIntProperty("vg.x.version.strut"),
													getIntProperty("vg.x.altversion.strut"),
													getIntProperty("vg.x.junction.strut"),
													1,
													1);
		// traverseGuideNodeTree skips nodes already in the visitedList field, so the list must be
		// emptied before each matrix. Otherwise the bands matrix would keep only the minimum band
		// on its sub-diagonal.
		visitedList = new ArrayList();
		int[][] bands = generateSpacingMatrix(getIntProperty("vg.x.all.band"),
													getIntProperty("vg.x.version.band"),
													getIntProperty("vg.x.altversion.band"),
													getIntProperty("vg.x.junction.band"),
													1,
													1);
		//
		// Calculate the horizontal layout of the graph guides based 
		// upon the strut and band matrices.
		//
		if(modelList.size() < 1){
			return null;
		}
		// Position i belongs to the node at index i of modelList; sortModelList set each node's
		// index to match.
		int[] xPositions = calculatePositions(modelList.size(), struts, bands);
		int lMargin = getIntProperty("vg.x.bboxl.strut");
		for(int i=0, size = modelList.size();i<size;i++){
			GraphGuideNode node = (GraphGuideNode)modelList.get(i);
			node.setX(xPositions[i]+lMargin);
		}
		//
		// Calculate the vertical layout of the graph guides.
		//
		List verticalGuides = generateVerticalGuideLists();
		// tracksOverlap compares node X values, so X must be set before the levels.
		// fixupArrowDirections then compares the Y values set here.
		setVerticalPositions(verticalGuides);
		//
		// I know this may seem a bit confusing but it makes sense.  I will generate the
		// graph with the down junctions oriented up in all alternates, up junctions
		// oriented down in all alternates and left down junctions down in all alternates.
		// Later, I will fixup the left-most alternate so that down alternates point down
		// if this occurs after that node.  Same with up alternates that point up.
		//
		fixupArrowDirections(modelRoot, new ArrayList());
		//
		// We have to resort the model list because changing the arrow
		// direction can affect the order of the nodes.
		//
		modelList = sortModelList();
		//
		// Make one more pass to look for anomalous spacing in the graph.  So far
		// this code handles three kinds of anomalies.  Overlapping nodes, overlapping
		// nodes with server versions and overlapping junction arrows.
		//
		fixupAnomalousDistances(xPositions);
		// The adjusted positions are applied by list index to the resorted modelList.
		for(int i=0, size = modelList.size();i<size;i++){
			GraphGuideNode node = (GraphGuideNode)modelList.get(i);
			node.setX(xPositions[i]+lMargin);
		}
		return modelRoot;
	}

	//---------------------- Private Methods --------------------------

	private void fixupArrowDirections(GraphGuideNode root, List visitedList){
		// The list is shared across the recursion, so a chain reached through several junctions is
		// handled once. The parameter hides the field of the same name.
		if(visitedList.contains(root)){
			return;
		}
		//
		// Traverse through all of the nodes and look for junctions
		// with the left-most alternate nodes.  We will then look left to right
		// to determine which arrows to change.
		//
		GraphGuideNode curNode = root;
		while(null != curNode){
			visitedList.add(curNode);
			if(curNode.isJunctionNode()){
				GraphGuideNode[] altNodes = curNode.getAlternates();
				if(altNodes.length > 0){
					// Y grows with each level below the master track. A junction whose first
					// alternate lies below it becomes SUBTYPE_JUNCTION_DOWN. One whose first alternate lies
					// above becomes SUBTYPE_JUNCTION_UP and takes that alternate's id, so the resort places
					// it by that alternate.
					if(curNode.isUpJunctionNode() && altNodes[0].getY() > curNode.getY()){
						curNode.setSubtype(GraphGuideNode.SUBTYPE_JUNCTION_DOWN);
					}else if(curNode.isDownJunctionNode() && altNodes[0].getY() < curNode.getY()){
						curNode.setSubtype(GraphGuideNode.SUBTYPE_JUNCTION_UP);
						curNode.setId(altNodes[0].getId());
					}
					for(int i=0;i<altNodes.length;i++){
						GraphGuideNode altNode = altNodes[i];
						fixupArrowDirections(altNode, visitedList);
					}
				}
			}
			curNode = curNode.getChild();
		}
	}
	//
	// Method sets the y level for each of the guides.
	//
	private void setVerticalPositions(List vGuides){
		int masterOffset = getIntProperty("vg.y.master.strut");
		int alternateOffset = getIntProperty("vg.y.alternate.strut");
		int curYOffset = getIntProperty("vg.y.bboxt.strut");
		// Example: top 10, master 40, alternate 30 gives levels at 10, 50, 80. An empty level does
		// not advance Y.
		for(int i=0,size = vGuides.size();i<size; i++){
			List track = (List)vGuides.get(i);
			if(track.size() > 0){
				Iterator iterator = track.iterator();
				while(iterator.hasNext()){
					GraphGuideNode node = (GraphGuideNode)iterator.next();
					node.setY(curYOffset);
				}
				if(0 == i){
					curYOffset += masterOffset;
				}else{
					curYOffset += alternateOffset;
				}
			}
		}
	}
	//
	// Method creates a list of vertical guide objects to help in the Y layout of
	// the graph.  This method should imply all needed tracks.  Vertical guides
	// objects are guides that go from top to bottom on the graph.
	//
	private List generateVerticalGuideLists(){
		List tracks = new ArrayList();
		//
		// I normally don't like to do this but this is the only
		// way I can get the tracks to be correct with respect to 
		// the order that their nodes should appear on the 
		// screen.
		//
		traverseGuideTreeToCreateTracks(modelRoot, tracks, new ArrayList());
		List verticalGuides = new ArrayList();
		// The track starting at modelRoot is placed first, on level 0.
		List track = (List)tracks.remove(0);
		addTrackPlusAlternatesToVerticalList(verticalGuides, track, tracks, 0);
		return verticalGuides;
	}
	//
	// Method adds a track to the vertical guide list along with any alternates that
	// originate from that track.
	//
	// Returns the level that the track has been placed at.
	//
	private int addTrackPlusAlternatesToVerticalList(List vGuides, List track, List tracks, int curLevel){
		// The track goes on the first level at or below curLevel whose X span it does not overlap,
		// ahead of that level's nodes. If none fits, a new level is appended and curLevel becomes
		// its index.
		if(curLevel < vGuides.size()){
			do{
				if(curLevel < vGuides.size()){
					List level = (List)vGuides.get(curLevel);
					if(!tracksOverlap(track, level)){
						addTrackToLeft((List)vGuides.get(curLevel), track);
						break;
					}
					curLevel++;
				}
			}while(curLevel < vGuides.size());
			if(curLevel == vGuides.size()){
				vGuides.add(track);
			}
		}else{
			vGuides.add(track);
		}
		//
		// Traverse each guide looking for the most left-hand
		// alternate track to have the highest Y value and place
		// it at the bottom of the list.  We should not need
		// to traverse the track in any specific order but I like
		// to do things from bottom to top.
		//
		int altLevel;
		GraphGuideNode curNode;
		for(int i = track.size()-1;i >= 0;i--){
			curNode = (GraphGuideNode)track.get(i);
			GraphGuideNode[] altNodes = curNode.getAlternates();
			altLevel = curLevel;
			for(int j=0;j<altNodes.length;j++){
				GraphGuideNode altNode = altNodes[j];
				// pullTrackFromList removes the track from tracks, so each track is placed once.
				if(isBeginningOfTrack(altNode, curNode)){
					// We have to find this node in the list of tracks and move it
					// to the segment of the vector list that it belongs.
					List altTrack = pullTrackFromList(tracks, altNode);
					if(null != altTrack){
						// Each alternate track searches from one level below where this node's
						// previous alternate landed, so siblings stack downward.
						altLevel = addTrackPlusAlternatesToVerticalList(vGuides, altTrack, tracks, ++altLevel);
					}
				}
			}

		}
		return curLevel;
	}
	//
	//  Method drills deep in the node contributors to try and find the parent and
	//  figure out its x position.
	//
	private boolean isBeginningOfTrack(GraphGuideNode node, GraphGuideNode contributor){
		//
		// The easiest way to find if this is the beginning of the track
		// is to check the parent of the node.  If we have none or it is 
		// a junction node, we can safely say that this is the beginning.
		//
		GraphGuideNode parent = node.getParent();
		//
		// Ok, we have to work with the unconfirmed nodes.  I want to treat
		// the unconfirmed nodes like the nodes they are attached to.
		//
		if(null != parent && parent.isUnconfirmedNode()){
			parent = parent.getParent();
		}
		// One unconfirmed parent is skipped first. A normal or junction parent means the node
		// continues a track.
		if(null != parent && (parent.isNormalNode() || parent.isJunctionNode())){
			return false;
		}
		//
		// This one is a little hard for me to get my head around.  I have
		// to do this because the next normal node has a virtually unattainable
		// contributor.  So by going to the contributor's parent I can get its
		// contributor.  For example, file x goes from version 1 to version 2,
		// then I create version 3.  Version 3 has file x as its contributor.  
		// Version 2 and version 3 are alternates(did I get that right).  The
		// next normal node after the contributor has no parent.  We can safely
		// assume that file y went to version 4 as well.  Version 4's parent
		// is 3.  What is 3's contributor?  It is file x.  Yet "in truth" file
		// x contributed to version 2 and version 3.  I wish I could see a 
		// solution that was elegant.  This will do at the moment.
		//
		GraphGuideNode normalParent =  contributor.getNormalParent();
		if(null != normalParent){
			contributor = normalParent;
		}
		//
		// Ok, we have the parent and it is not a junction, but is it on
		// the trailing edge?
		//
		List contributors = node.getContributors();
		// contributors must not be null; this is checked only when assertions are enabled.
		assert(null != contributors):
			"We have an alternate node with no contributors!!! node: " + node.getLabel() + ", contributor: " + contributor.getLabel();
		Iterator iterator = contributors.iterator();
		while(iterator.hasNext()){
			GraphGuideNode testContributor = (GraphGuideNode)iterator.next();
			//
			// Lot's of special cases here .   Of course, the contributor should
			// have a parent and according to the way that the alternate node part
			// is generated, it probably does not so we will assume that it either 
			// does not exist or it is a junction node which we can always safely
			// assume is somewhat unmovable.
			//
			GraphGuideNode testParent = testContributor.getParent();
			if(null != testParent){
				testContributor = testParent;
			}
			// The result is true only when no contributor, or its parent where it has one, lies
			// left of the given contributor. An alternate fed from several places therefore starts
			// its track at its left-most contributor.
			if(testContributor.getX() < contributor.getX()){
				return false;
			}
		}
		return true;
	}

	//
	// Method adds a track to the left of a vector list.  The track is
	// traversed in reverse and each node is inserted at the beginning
	// of the vector.
	//
	private void addTrackToLeft(List level, List track){
		// Keeps track order ahead of the level's nodes: level [C] plus track [A,B] gives [A,B,C].
		for(int i=track.size()-1;i>=0;i--){
			level.add(0, track.get(i));
		}
	}
	//
	// This method pulls a track from a vector list and returns it.
	//
	private List pullTrackFromList(List tracks, GraphGuideNode node){
		Identifier nodeId = node.getId();
		int size = tracks.size();
		for(int i = 0;i < size; i++){
			List testTrack = (List)tracks.get(i);
			// Tracks are matched by the id of their first node.
			if(((GraphGuideNode)testTrack.get(0)).getId().equals(nodeId)){
				tracks.remove(i);
				return testTrack;
			}
		}
		// -------------------OK, here's the rub.----------------------
		// This will happen if we are dealing with an unconfirmed node
		// attached to an alternate.  If you scan the junctions for an
		// unconfirmed node attached to an alternate, this node's unconfirmed
		// node will not be in the list since this is an unconfirmed
		// node displaced from its primary parent tree.
		//
		// I simply return null to handle this condition.
		//
		if(logger.isDebugEnabled()){
			FileEntity[] files = node.getFileEntities();
			EmailEntity[] emails = node.getEmailEntities();
			String msgInfo = "Node ID = " + node.getId();
			if(null != files && files.length > 0){
				msgInfo = "File = " + files[0].getPath();
			}else if(null != emails && emails.length > 0){
				msgInfo = "Email Attachment = " + emails[0].getAttachmentFileName();
			}
			logger.debug("Node not found in track list: " + msgInfo);
		}
		return null;
	}
	//
	//  Method compares two tracks and returns true if any nodes in the tracks overlap
	//  each other.
	//
	private boolean tracksOverlap(List track1, List track2){
		assert(track1.size() > 0):
			"track1 is empty!";
		assert(track2.size() > 0):
			"track2 is empty!";
		GraphGuideNode t1FirstNode = (GraphGuideNode)track1.get(0);
		GraphGuideNode t1LastNode = (GraphGuideNode)track1.get(track1.size()-1);
		GraphGuideNode t1LeftContributor = t1FirstNode.getLeftMostContributor();
		GraphGuideNode t2FirstNode = (GraphGuideNode)track2.get(0);
		GraphGuideNode t2LastNode = (GraphGuideNode)track2.get(track2.size()-1);
		GraphGuideNode t2LeftContributor = t2FirstNode.getLeftMostContributor();
		//-----------------------------------------------
		// is t1FirstNode between t2.
		//-----------------------------------------------
		int t1LeftMost = (null != t1LeftContributor)?t1LeftContributor.getX():t1FirstNode.getX();
		int t2LeftMost = (null != t2LeftContributor)?t2LeftContributor.getX():t2FirstNode.getX();
		if(t1LeftMost <= t2LeftMost && t1LastNode.getX() >= t2LeftMost){
			return true;
		}
		if(t1LeftMost <= t2LastNode.getX() && t1LastNode.getX() >= t2LastNode.getX()){
			return true;
		}
		if(t2LeftMost <= t1LeftMost && t2LastNode.getX() >= t1LeftMost){
			return true;
		}
		if(t2LeftMost <= t1LastNode.getX() && t2LastNode.getX() >= t1LastNode.getX()){
			return true;
		}
		return false;
	}
	//
	// Method traverses a guide tree matrix to find the guides that create the
	// vertical lanes (tracks) that will be used to layout the graph.
	//
	private void traverseGuideTreeToCreateTracks(GraphGuideNode root, List tracks, List visitedList){
		// An already visited node yields no track, so a chain shared by several junctions lands in
		// one track only.
		if(visitedList.contains(root)){
			return;
		}
		List trackList = new ArrayList();
		tracks.add(trackList);
		GraphGuideNode curNode = root;
		while(null != curNode){
			trackList.add(curNode);
			visitedList.add(curNode);
			curNode = curNode.getChild();
		}
		// Alternates are followed depth-first from the last node back, which fixes the order of
		// tracks in the list.
		for(int index = trackList.size() - 1;index >= 0;index--){
			GraphGuideNode altNode;
			GraphGuideNode node = (GraphGuideNode)trackList.get(index);
			GraphGuideNode[] altNodes = node.getAlternates();
			for(int i = 0;i < altNodes.length; i++){
				altNode = altNodes[i];
				traverseGuideTreeToCreateTracks(altNode, tracks, visitedList);
			}
		}
	}
	//
	// Method is used to calculate the X location of the guides.
	//
	// The guides are laid out in a row in their list order.  The first guide
	// starts at position zero.  Each following guide i is placed at the largest
	// position(j) + struts(i,j) over all earlier guides j, so struts(i,j) is
	// the minimum distance of guide i to the right of guide j.  The bands
	// matrix is only checked for validity.
	// 
	private int[] calculatePositions(int numGuides, int[][] struts, int[][] bands){
		// This check runs only with assertions enabled. struts must be at least numGuides by
		// numGuides.
		assert(isValid(struts, bands)):
			"A strut or band is invalid.";
		if(numGuides < 1){
			return new int[0];
		}
		int[] positions = new int[numGuides];
		int[] parents = new int[numGuides];
		positions[0] = 0;
		// Each guide sits at the largest parent position plus strut. Example: struts[1][0]=20,
		// struts[2][0]=10, struts[2][1]=15 gives positions 0, 20, 35.
		for(int iGuide=1;iGuide < numGuides; iGuide++){
			parents[iGuide] = 0;
			positions[iGuide] = positions[0] + struts[iGuide][0];
			for(int iParent=1;iParent < iGuide; iParent++){
				if( positions[iParent] + struts[iGuide][iParent] >= positions[iGuide] ){
					parents[iGuide] = iParent;
					positions[iGuide] = positions[iParent] + struts[iGuide][iParent];
				}
			}
		}
		return positions;
	}
	//
	// Method looks for anomalous gaps between X objects.  These gaps
	// mean that the distances are really in accurate since there is just
	// too much space between some objects than between other like objects.
	//
	//	The method also fixes up distances between junction arrows in the graph.
	//
	private void fixupAnomalousDistances(int[] positions){
	    // Half the selected master box width plus 5; a width of 60 gives 35.
	    int nonNormalVersionDistance = Resources.getInt("vg.selected.master.bbox.width")/2 + 5;
		int normalVersionDistance = getIntProperty("vg.x.version.strut");
		int curDistance = 0;
		int prevDistance = 0;
		// Pairs run from (0,1) to (size-2, size-1). prevDistance holds node i's position after any
		// shift from the previous step, and 0 on the first step, where node 0 sits.
		for(int i=0,size = modelList.size()-1;i<size;i++){
			GraphGuideNode node = (GraphGuideNode)modelList.get(i);
			GraphGuideNode nextNode = (GraphGuideNode)modelList.get(i+1);
			curDistance = positions[i+1];
			if(
				(node.isNormalNode() && nextNode.isNormalNode())||
				(node.isNormalNode() && nextNode.isUpJunctionNode())||
				(node.isUpJunctionNode() && nextNode.isNormalNode())||
				(node.isDownJunctionNode() && (nextNode.isNormalNode() || nextNode.isUnconfirmedNode()) && !node.hasAlternate(nextNode))||
				(node.isJunctionNode() && nextNode.isJunctionNode() && node.getSubtype() != nextNode.getSubtype())
			){
				int nodeDistance = curDistance - prevDistance;
				int versionDistance = ((node.isNormalNode() && nextNode.isNormalNode()) || (node.isJunctionNode() && nextNode.isChildOf(node)))?normalVersionDistance:nonNormalVersionDistance;
				if(nodeDistance < versionDistance){
					// Example: gap 20, needed 35, shortfall 15. Two normal nodes that are not
					// parent and child get only 7.
					int fixupSize = versionDistance - nodeDistance;
					if(node.isNormalNode() && nextNode.isNormalNode() && !nextNode.isChildOf(node)){
						fixupSize = fixupSize/2;
					}
					positions[i+1] += fixupSize;
					// The rest of the row shifts only when moving node i+1 would leave less than
					// the required gap to node i+2. Otherwise only node i+1 moves.
					if(i+2 < positions.length && positions[i+2] - positions[i+1] < versionDistance){
						for(int j = i+2; j < positions.length; j++){
							positions[j] += fixupSize;
						}
					}
					curDistance += fixupSize;
				}
			}else if(node.isJunctionNode() && nextNode.isJunctionNode()){
				if(node.getSubtype() == nextNode.getSubtype()){
					//
					// We always have to refer to the normal parent not
					// the unconfirmed parent.  This is because we don't
					// care where the unconfirmed sections are, only where
					// the normal parent sections are.
					//
					GraphGuideNode nodeNormalParent = node.getNormalParent();
					GraphGuideNode nextNodeNormalParent = nextNode.getNormalParent();
					// For SUBTYPE_JUNCTION_UP pairs where the first has no normal parent, is the next one's
					// normal parent, or has a different normal parent, the gap is closed to zero.
					// Everything from i+1 shifts left.
					if(GraphGuideNode.SUBTYPE_JUNCTION_UP == node.getSubtype() &&
						(null == nodeNormalParent ||
						node == nextNodeNormalParent ||
						!nodeNormalParent.equals(nextNodeNormalParent))
					){
						int nodeDistance = curDistance - prevDistance;
						if(nodeDistance > 0) {
							int fixupSize = curDistance - prevDistance;
							for(int j = i+1; j < positions.length; j++){
								positions[j] -= fixupSize;
							}
							curDistance -= fixupSize;
						}
					}
				}
			}else if(node.isJunctionNode() && nextNode.isPeripheralVisionNode()){
				int serverVersionPadding = getIntProperty("vg.x.all.strut");
				int nodeDistance = curDistance - prevDistance;
				// nextNode.getX() is the X set before the resort, which already includes the left
				// margin.
				int leftSide = nextNode.getX() - Resources.getInt("vg.selected.master.bbox.width")/2 - prevDistance;
				int versionDistance = leftSide + serverVersionPadding;
				if(nodeDistance < versionDistance){
					int fixupSize = (versionDistance - nodeDistance);
					fixupSize = fixupSize / 2;
					positions[i+1] += fixupSize;
					if(i+2 < positions.length && positions[i+2] - positions[i+1] < versionDistance){
						for(int j = i+2; j < positions.length; j++){
							positions[j] += fixupSize;
						}
					}
					curDistance += fixupSize;
				}
			}
			prevDistance = curDistance;
		}
	}
	private boolean isValid(int[][] struts, int[][] bands){
		int minpos = 1;
		int N = struts.length;
		for(int i = minpos; i < N; i++)
			for(int j = 0; j < i; j++){
				if(struts[i][j] < 0){
					logger.error("ERROR: A strut has a negative length");
					return false;
				}
				if(bands[i][j] < 0){
					logger.error("ERROR: A band has a negative length");
					return false;
				}
				if(struts[i][j] > 0 && bands[i][j] < 1){
					logger.error("ERROR: A strut that is greater than 0 has a corresponding band that is less than one");
					return false;
				}
			}
        return true;
     }

	private int[][] generateSpacingMatrix(int minDistance, int versionDistance, int altVersionDistance, int junctionDistance, int leftUnconfirmedDisance, int rightUnconfirmedDistance){
		int[][] matrix = new int[modelList.size()][modelList.size()];
		for(int i=0,size = modelList.size();i<size;i++){
			for(int j=0,jSize = modelList.size();j<jSize;j++){
				matrix[i][j] = 0;
			}
		}
		//
		// Slide a minimum strut the length of the graph guides for
		// the initial band/strut matrix.
		for(int i=0,size = modelList.size()-1;i<size;i++){
			matrix[i+1][i] = minDistance;
		}
		// Entries go at [child index][parent index]. Where sorting put a child before its parent,
		// that entry lands above the diagonal, and calculatePositions reads only j < i, so it has
		// no effect. A written entry also replaces the minimum strut for that pair, even with 0.
		traverseGuideNodeTree(modelRoot, matrix, versionDistance, altVersionDistance, junctionDistance, leftUnconfirmedDisance, rightUnconfirmedDistance);
		return matrix;
	}
	//
	// Method generates an array of minimum sizes for the struts and bands of the 
	// various nodes in the metadata graph
	//
	private void traverseGuideNodeTree(GraphGuideNode node, 
													int[][] matrix,
													int versionDistance, 
													int altVersionDistance, 
													int junctionDistance, 
													int leftUnconfirmedDisance, 
													int rightUnconfirmedDistance
													){
		// A visited node means its chain and the alternates hanging off it already have their
		// entries.
		if(visitedList.contains(node)){
			return;
		}
		GraphGuideNode curNode = node;
		while(null != curNode){
			visitedList.add(curNode);
			GraphGuideNode childNode = curNode.getChild();
			if(null == childNode){
				curNode = childNode;
				continue;
			}
			//
			//  Normal node goes down.
			//
			if(GraphGuideNode.TYPE_NORMAL_NODE == curNode.getType() && GraphGuideNode.TYPE_NORMAL_NODE == childNode.getType()){
				matrix[childNode.getIndex()][curNode.getIndex()] = versionDistance;
			//
			//  Junction connecting back to a main version.
			//
			}else if(GraphGuideNode.TYPE_JUNCTION == curNode.getType()){
				//
				//  Unconfirmed begin nodes are treated the same as
				//  normal nodes.
				//
				if(GraphGuideNode.TYPE_NORMAL_NODE == childNode.getType() || GraphGuideNode.TYPE_UNCONFIRMED_BEGIN == childNode.getType()){
					//
					//  Down junctions are coded as version distance.
					//
					if (GraphGuideNode.SUBTYPE_JUNCTION_DOWN == curNode.getSubtype()){
						matrix[childNode.getIndex()][curNode.getIndex()] = versionDistance;
					}else{
						matrix[childNode.getIndex()][curNode.getIndex()] = junctionDistance;
					}
				}
			}
			//
			//  junction arrow up.
			//
			else{
				if(GraphGuideNode.TYPE_JUNCTION == childNode.getType()){
					// A junction reached from a non-junction node gets no gap, unless one of its
					// alternates was already visited in this pass; then it gets junctionDistance.
					matrix[childNode.getIndex()][curNode.getIndex()] = 0;
					GraphGuideNode[] altNodes = childNode.getAlternates();
					for(int i=0;i<altNodes.length;i++){
						GraphGuideNode 
						altNode = altNodes[i];
						if(visitedList.contains(altNode)){
							matrix[childNode.getIndex()][curNode.getIndex()] = junctionDistance;
							break;
						}
					}
				//
				//  Unconfirmed node goes down.
				//
				}else if(GraphGuideNode.TYPE_UNCONFIRMED_BEGIN == childNode.getType()){
					matrix[childNode.getIndex()][curNode.getIndex()] = versionDistance;
				//
				//  Navigate from unconfirmed begin node to normal node.
				//
				}else if(GraphGuideNode.TYPE_UNCONFIRMED_BEGIN == curNode.getType()){
					matrix[childNode.getIndex()][curNode.getIndex()] = leftUnconfirmedDisance;
				//
				//  Navigate from normal node to unconfirmed end node.
				//
				}else if(GraphGuideNode.TYPE_UNCONFIRMED_END == childNode.getType()){
					matrix[childNode.getIndex()][curNode.getIndex()] = rightUnconfirmedDistance;
				//
				//  Node following an unconfirmed end node.
				//
				}else if(GraphGuideNode.TYPE_UNCONFIRMED_END == curNode.getType()){
					matrix[childNode.getIndex()][curNode.getIndex()] = versionDistance;
				}
			}
			curNode = childNode;
		}
		curNode = node;
		while(null != curNode){
			GraphGuideNode[] altNodes = curNode.getAlternates();
			for(int i=0;i<altNodes.length;i++){
				GraphGuideNode 
				altNode = altNodes[i];
				// traverseVersionTree returns null for a root without a preferred child, and that
				// result goes straight to addAlternate, so null alternates get no spacing.
				if(null == altNode){
					continue;
				}
				matrix[altNode.getIndex()][curNode.getIndex()] = altVersionDistance;
				traverseGuideNodeTree(altNode,
												 matrix, 
												 versionDistance, 
												 altVersionDistance, 
												 junctionDistance,
												 leftUnconfirmedDisance,
												 rightUnconfirmedDistance
												 );
			}
			curNode = curNode.getChild();
		}
	}
	/**
	 *  @param key the key of the integer resource.
	 */
	static public int getIntProperty(String key){
		return Resources.getInt(key);
	}
	/**
	 *  @param key the key of the string resource.
	 */
	static public String getStringProperty(String key){
		return Resources.getString(key);
	}
	//
	//  Method is used to sort the model list to make it easier to lay out
	//  the version graph.
	//
	//  NOTES: 
	//
	//  This is a hard problem to solve since there are many
	//  different styles of graphs and many conditions to set.  In 
	//  particular:
	//
	//  1: node1, node2 and node3 are sibling nodes.
	//  2: node2 and node3 are both children of another node.
	//
	//  The following ways may be valid to qualify the order.
	//
	//  node1, node2, node3
	//	  node1, node3, node2
	//	  node2, node3, node1
	//	  node2, node1, node3.
	//
	//  Then there is the case of handling the junction nodes.  I really
	//  have no stated criteria for the placement of the junction nodes
	//  and one is not immediately obvious.  Nodes appear to be ordered
	//  by their creation time, specifically by looking at their minimum
	//  Y position.  But what is that criteria?
	//
	//  I also saw that unconfirmed trailing nodes tend to appear to the far right-hand
	//  side of the graph, and unconfirmed beginning nodes appear on the far left-hand 
	//  side of the graph.  I guess this makes sense vs. looping impossible arcs around.
	private List sortModelList(){
		List junctionList = new ArrayList();
		List unconfirmBeginList = new ArrayList();
		List unconfirmEndList = new ArrayList();
		List sortedList = new ArrayList();
		// The later steps find their spot by a TYPE_NORMAL_NODE node with the same id, so normal nodes go
		// first. End nodes come after junctions so they can follow a junction sharing their id. A
		// node with no matching TYPE_NORMAL_NODE node is left out.
		insertIntoSortedListByTime(sortedList, junctionList, unconfirmBeginList, unconfirmEndList);
		insertJunctionsIntoSortedList(sortedList, junctionList);
		insertUnconfirmBeginNodesIntoSortedList(sortedList, unconfirmBeginList);
		insertUnconfirmEndNodesIntoSortedList(sortedList, unconfirmEndList);
		// generateSpacingMatrix and calculatePositions use these indices as row and column
		// numbers.
		for(int i=0,size = sortedList.size();i<size;i++){
			GraphGuideNode sortedNode = (GraphGuideNode)sortedList.get(i);
			sortedNode.setIndex(i);
		}
		return sortedList;
	}
	private void insertIntoSortedListByTime(List sortedList, List junctionList, List unconfirmBeginList, List unconfirmEndList){
		Iterator iterator = modelList.iterator();
		while(iterator.hasNext()){
			boolean nodeAdded = false;
			GraphGuideNode nodeToAdd = (GraphGuideNode)iterator.next();
			// TYPE_JUNCTION, TYPE_UNCONFIRMED_BEGIN and TYPE_UNCONFIRMED_END are set aside for the later passes; every other type is placed
			// here.
			if(GraphGuideNode.TYPE_JUNCTION == nodeToAdd.getType()){
				junctionList.add(nodeToAdd);
				continue;
			}else if(GraphGuideNode.TYPE_UNCONFIRMED_BEGIN == nodeToAdd.getType()){
				unconfirmBeginList.add(nodeToAdd);
				continue;
			}else if(GraphGuideNode.TYPE_UNCONFIRMED_END == nodeToAdd.getType()){
				unconfirmEndList.add(nodeToAdd);
				continue;
			}
			// The search starts after the last ancestor. The node goes before the first entry that
			// is newer and not a descendant, or that descends from it.
			int i = findParentIndex(sortedList, nodeToAdd);
			for(int size = sortedList.size();i<size;i++){
				GraphGuideNode nodeInList = (GraphGuideNode)sortedList.get(i);
				if(
				  (nodeToAdd.getCreationTime() < nodeInList.getCreationTime() && !nodeInList.hasDescendant(nodeToAdd)) ||
				  nodeToAdd.hasDescendant(nodeInList)
				){
					sortedList.add(i, nodeToAdd);
					nodeAdded = true;
					break;
				}
			}
			if(!nodeAdded){
				sortedList.add(nodeToAdd);
			}
		}
	}
	
	private void insertUnconfirmEndNodesIntoSortedList(List sortedList, List unconfirmEndList){
		Iterator iterator = unconfirmEndList.iterator();
		while(iterator.hasNext()){
			GraphGuideNode nodeToAdd = (GraphGuideNode)iterator.next();
			for(int i=0,size = sortedList.size();i<size;i++){
				GraphGuideNode nodeInList = (GraphGuideNode)sortedList.get(i);
				if(GraphGuideNode.TYPE_NORMAL_NODE == nodeInList.getType() && nodeInList.getId().equals(nodeToAdd.getId())){
					// The end node goes after the matching normal node, or after the junction
					// directly following it when that junction has the same id.
					if(i+1 < size && GraphGuideNode.TYPE_JUNCTION == ((GraphGuideNode)sortedList.get(i+1)).getType() && ((GraphGuideNode)sortedList.get(i+1)).getId().equals(nodeToAdd.getId())){
						sortedList.add(i+2, nodeToAdd);
					}else{
						sortedList.add(i+1, nodeToAdd);
					}
					break;
				}
			}
		}
	}
	private void insertUnconfirmBeginNodesIntoSortedList(List sortedList, List unconfirmBeginList){
		Iterator iterator = unconfirmBeginList.iterator();
		while(iterator.hasNext()){
			GraphGuideNode nodeToAdd = (GraphGuideNode)iterator.next();
			for(int i=0,size = sortedList.size();i<size;i++){
				GraphGuideNode nodeInList = (GraphGuideNode)sortedList.get(i);
				if(GraphGuideNode.TYPE_NORMAL_NODE == nodeInList.getType() && nodeInList.getId().equals(nodeToAdd.getId())){
					// The begin node goes directly before the matching normal node.
					sortedList.add(i, nodeToAdd);
					break;
				}
			}
		}
	}
	private void insertJunctionsIntoSortedList(List sortedList, List junctionList){
		Iterator iterator = junctionList.iterator();
		while(iterator.hasNext()){
			GraphGuideNode nodeToAdd = (GraphGuideNode)iterator.next();
			for(int i=0,size = sortedList.size();i<size;i++){
				GraphGuideNode nodeInList = (GraphGuideNode)sortedList.get(i);
				if(GraphGuideNode.TYPE_NORMAL_NODE == nodeInList.getType() && nodeInList.getId().equals(nodeToAdd.getId())){
					//-------------------------------------------------------
					// This looks ugly.  The idea here is if we have an up arrow,
					// we need to place it top-down in the spot in the main version
					// tree where the down arrows were placed.  This is an attempt
					// to do so.
					//-------------------------------------------------------
					if(GraphGuideNode.SUBTYPE_JUNCTION_UP == nodeToAdd.getSubtype() ||
						GraphGuideNode.SUBTYPE_JUNCTION_BOTH == nodeToAdd.getSubtype()){
						// SUBTYPE_JUNCTION_UP and SUBTYPE_JUNCTION_BOTH go before the matching normal node. When that node is
						// first in the list, the junction is not added.
						if(i > 0){
							GraphGuideNode previousNode = (GraphGuideNode)sortedList.get(i-1);
							GraphGuideNode junctionParent = findNodeById(sortedList, nodeToAdd.getContributorId());
							if (null != junctionParent && previousNode.isChildOf(junctionParent)){
								//-----------------------------------------------------------
								// Move back past the children of the junction's
								// contributor so that the junction is placed before them.
								//-----------------------------------------------------------
								while(i > 1){
									i--;
									GraphGuideNode previousPreviousNode = (GraphGuideNode)sortedList.get(i-1);
									if(!previousPreviousNode.isChildOf(junctionParent)){
										break;
									}
								}
							}
							sortedList.add(i, nodeToAdd);
						}
					//-------------------------------------------------------
					// Probably comes after normal nodes, place directly after
					// the normal node.
					//-------------------------------------------------------
					}else{
						// Other subtypes go directly after the matching normal node.
						sortedList.add(i+1, nodeToAdd);
					}
					break;
				}
			}
		}
	}
	
	private int findParentIndex(List list, GraphGuideNode node){
		// Returns one past the last ancestor, or 0 when there is none.
		for(int i = list.size() - 1; i >= 0;i--){
			GraphGuideNode nodeInList = (GraphGuideNode)list.get(i);
			if(nodeInList.hasDescendant(node)){
				return i+1;
			}
		}
		return 0;
	}
	//----------------------- Private Helper Methods -------------------------------
	//
	// See if the node is one that we could skip.
	//
	private boolean isSkipNode(VersionNode node){
		// Only a root with no alternates is skipped.
		if(0 != node.getAlternates().length){
			return false;
		}
		if(node.isRoot()){
			return true;
		}
		return false;
	}
	//
	// This method should ensure that version nodes have properties that
	// are in chronological order.  If they are out of order, you will
	// have an invalid graph layout.  Nodes MUST be in chronological order,
	// otherwise the graph will be invalid.
	//
	private GraphGuideNode createGuideNode(VersionNode curNode, boolean isMasterTrack, int type, int curYOffset){
		GraphGuideNode treeNode = new GraphGuideNode(type);
		VersionEntity[] contributors = curNode.getContributorVersionEntities();
		long parentTimeStamp = (null != curNode.getParent() && !curNode.getParent().isRoot())?curNode.getParent().getSortTimestamp():-1;
		long currentTimeStamp = curNode.getSortTimestamp();
		for(int i=0;i<contributors.length;i++){
			VersionEntity contributor = contributors[i];
			List fileEntities = contributor.getFiles();
			if(null != fileEntities && fileEntities.size() > 0){
				// Contributors without files do not raise the floor.
				long contributorTimestamp = findEarliestTimestamp(fileEntities);
				if(contributorTimestamp > parentTimeStamp){
					parentTimeStamp = contributorTimestamp;
				}
			}
		}
		//
		// The timestamp should be set to the current timestamp or greater.
		// If the current timestamp is less than the parent timestamp, then
		// the current timestamp is set to the parent timestamp + 10ms.  The
		// reason for this is that the down arrows on a down junction node
		// will have to impart a new creation time to the junction node.  This
		// new creation time is calculated as earliestAlternateCreationTime - 3ms
		//
		if(currentTimeStamp <= parentTimeStamp){
			currentTimeStamp = parentTimeStamp + 10L;
		}
		treeNode.setMaster(isMasterTrack);
		treeNode.setMinYLevel(curYOffset);
		treeNode.setVersion(curNode.getVersion());
		treeNode.setVersionNode(curNode);
		treeNode.setId(curNode.getVersion().getId());
		treeNode.setRatified(curNode.isRatified());
		treeNode.setConflictChild(curNode.isConflictChild());
		treeNode.setCreationTime(currentTimeStamp);
		treeNode.setLabel(curNode.getVersion().getLabel());
		if(null == treeNode.getLabel()){
			treeNode.setLabel("normal node");
		}
		treeNode.setFileEntities(curNode.getFiles());
		treeNode.setEmailEntities(curNode.getEmails());
		return treeNode;
	}
	//
	// Traverse the version tree and build the meta-data structure used
	// to generate the version graph.
	//
	private GraphGuideNode traverseVersionTree(VersionNode root, Map nonTrackNodes, boolean isMasterTrack, Identifier pointedAltId, int curYOffset){
		//----------------------------------------------
		// Conditions that create a track:
		// 1. We are at the root.
		// 2. The parent of the node is the root.
		//----------------------------------------------
		boolean isTrackBeginning = root.isRoot() || root.getParent().isRoot();
		//----------------------------------------------
		// Should we put all root conflict children on the first track?
		//----------------------------------------------
		VersionNode[] rootConflictChildren = null;
		// A root without alternates is passed over and its conflict children are not used. A root
		// with alternates is passed over too, but its conflict children extend the track and
		// become alternates.
		if(isSkipNode(root)){
			root = root.getPreferredChild();
			if(null == root){
				return null;
			}
		}else if(root.isRoot()){
			rootConflictChildren = root.getConflictChildren();
			root = root.getPreferredChild();
			if(null == root){
				return null;
			}
		}
		// For a node already laid out on another track, this returns the node on that track whose
		// id is pointedAltId. When none matches, it returns that track's last node, stopping at an
		// unconfirmed begin node.
		if(null != visitedMap.get(root.getVersion().getId())){
			return findNodeById((GraphGuideNode)visitedMap.get(root.getVersion().getId()), pointedAltId);
		}
		// A node inside a track arrives here only as an alternate. It gets a detached guide node
		// at level 0, kept in nonTrackNodes until its own track's walk takes it back by id and
		// sets its real level.
		if(!isTrackBeginning && !root.isConflictChild()){
			GraphGuideNode node = createGuideNode(root, isMasterTrack, GraphGuideNode.TYPE_NORMAL_NODE, 0);
			nonTrackNodes.put(node.getId(), node);
			return node;
		}
		GraphGuideNode returnNode = null;
		GraphGuideNode curModelNode = null;
		GraphGuideNode treeNode;
		VersionNode curNode = root;
		//----------------------------------------------
		// Add the nodes to the model list.
		//----------------------------------------------
		boolean containsUnratifiedNode = false;
		List nodeTrack = new ArrayList();
		while(null != curNode){
			treeNode = (GraphGuideNode)nonTrackNodes.remove(curNode.getVersion().getId());
			//
			// Node was not in the non-track list, so we must create a new
			// node.  We will always derive an array of derived versions
			// from a version.  Alternates on the other hand must be matched
			// correctly with derived versions.
			//
			if(null == treeNode){
				treeNode = createGuideNode(curNode, isMasterTrack, GraphGuideNode.TYPE_NORMAL_NODE, curYOffset);
			}else{
				treeNode.setMinYLevel(curYOffset);
			}
			nodeTrack.add(curNode);
			modelList.add(treeNode);
			visitedMap.put(curNode.getVersion().getId(), treeNode);
			// Only the first unratified node of a track gets an unconfirmed begin node (TYPE_UNCONFIRMED_BEGIN).
			// It is placed just before that node in both modelList and the child chain, with a
			// creation time 1 lower. Later unratified nodes on the track get none.
			if(!treeNode.isRatified() && !containsUnratifiedNode){
				containsUnratifiedNode = true;
				GraphGuideNode unconfirmedNode = new GraphGuideNode(GraphGuideNode.TYPE_UNCONFIRMED_BEGIN);
				unconfirmedNode.setMaster(isMasterTrack);
				unconfirmedNode.setMinYLevel(curYOffset);
				unconfirmedNode.setCreationTime(treeNode.getCreationTime()-1);
				unconfirmedNode.setId(treeNode.getId());
				unconfirmedNode.setLabel("unconfirm begin -- " + treeNode.getLabel());
				modelList.add(modelList.size()-1, unconfirmedNode);
				unconfirmedNode.setChild(treeNode);
				if(null != curModelNode){
					curModelNode.setChild(unconfirmedNode);
				}
				if(null == returnNode){
					returnNode = unconfirmedNode;
				}
			}else{
				if(null != curModelNode){
					curModelNode.setChild(treeNode);
				}
				if(null == returnNode){
					returnNode = treeNode;
				}
			}
			//
			// ------------------------------ WARNING ---------------------------------------
			// We must layout the version graph using the conflict children of the root
			// as well.  We cannot draw just the version graph from the version tree
			// children of the root node exclusively.
			//-------------------------------------------------------------------------------
			curModelNode = treeNode;
			curNode = curNode.getPreferredChild();
			// When the walk ends right at the track's first node, it continues with the first root
			// conflict child. Any left over become alternates of the last track node in the loop
			// below.
			if(null == curNode && null != rootConflictChildren && treeNode.getVersion().getId().equals(root.getVersion().getId())){
				curNode = rootConflictChildren[0];
				rootConflictChildren = removeFromVersionNodeArray(rootConflictChildren, 0);
				if(0 == rootConflictChildren.length){
					rootConflictChildren = null;
				}
			}
		}
		//---------------- Unconfirmed version node end ----------------
		if(containsUnratifiedNode){
			// The last entry of modelList is this track's last node, because nothing else is
			// appended during the walk. The end node (TYPE_UNCONFIRMED_END) follows it with its id and a
			// creation time 1 higher.
			GraphGuideNode lastNode = (GraphGuideNode)modelList.get(modelList.size()-1);
			GraphGuideNode unconfirmedNode = new GraphGuideNode(GraphGuideNode.TYPE_UNCONFIRMED_END);
			unconfirmedNode.setMaster(isMasterTrack);
			unconfirmedNode.setMinYLevel(curYOffset);
			unconfirmedNode.setCreationTime(lastNode.getCreationTime()+1);
			unconfirmedNode.setLabel("unconfirm end -- " + lastNode.getLabel());
			unconfirmedNode.setId(lastNode.getId());
			lastNode.setChild(unconfirmedNode);
			modelList.add(unconfirmedNode);
		}
		//----------------------------------------------
		// Add the alternates to the model list.
		//----------------------------------------------
		for(int nodeIdx=(nodeTrack.size()-1);nodeIdx >= 0;nodeIdx--){
			curNode = (VersionNode)nodeTrack.get(nodeIdx);
			curModelNode = (GraphGuideNode)visitedMap.get(curNode.getVersion().getId());
			VersionEntity[] altEntities = curNode.getDerivedVersionEntities();
			VersionNode[] altVersions = curNode.getAlternates();
			if(null != rootConflictChildren){
				altVersions = combineVersionNodeArrays(altVersions, rootConflictChildren);
				rootConflictChildren = null;
			}
			if(null == altVersions || 0 == altVersions.length){
				continue;
			}
			GraphGuideNode junctionNode = new GraphGuideNode(GraphGuideNode.TYPE_JUNCTION);
			modelList.add(junctionNode);
			junctionNode.setContributorId(curNode.getVersion().getId());
			junctionNode.setLabel("junction");
			junctionNode.setMaster(isMasterTrack);
			GraphGuideNode firstJunction = junctionNode;
			junctionNode.setMinYLevel(curYOffset);
			int altYOffset;
			boolean junctionCreateTimeSet = false;
			altYOffset = 1;
			int j = 0;
			for(int i = 0;i < altVersions.length;i++){
				Identifier altVersionId = null;
				VersionNode altVersion = altVersions[i];
				if(altVersion.isRoot()){
					// Root alternates take their ids from the derived version entities, in order,
					// so their count must not exceed altEntities.length.
					altVersionId = altEntities[j++].getId();
				}else{
					altVersionId = altVersion.getVersion().getId();
				}
				GraphGuideNode firstAltNode;
				if(null != visitedMap.get(altVersionId)){
					// Levels here are track numbers (curYOffset plus altYOffset), not pixels. An
					// alternate already placed at this level or above makes the junction
					// SUBTYPE_JUNCTION_UP. One below, or not yet visited, makes it SUBTYPE_JUNCTION_DOWN. A junction that gets
					// both becomes SUBTYPE_JUNCTION_BOTH.
					if(((GraphGuideNode)visitedMap.get(altVersionId)).getMinYLevel() <= curModelNode.getMinYLevel()){
						if(GraphGuideNode.SUBTYPE_JUNCTION_DOWN != junctionNode.getSubtype() && GraphGuideNode.SUBTYPE_JUNCTION_BOTH != junctionNode.getSubtype()){
							junctionNode.setSubtype(GraphGuideNode.SUBTYPE_JUNCTION_UP);
						}else{
							junctionNode.setSubtype(GraphGuideNode.SUBTYPE_JUNCTION_BOTH);
						}
					}else{
						junctionCreateTimeSet = true;
						junctionNode.setCreationTime(curNode.getSortTimestamp()+3);
						// A SUBTYPE_JUNCTION_DOWN junction takes this node's id, so
						// insertJunctionsIntoSortedList places it directly after this node.
						junctionNode.setId(curModelNode.getId());
						if(GraphGuideNode.SUBTYPE_JUNCTION_UP != junctionNode.getSubtype() && GraphGuideNode.SUBTYPE_JUNCTION_BOTH != junctionNode.getSubtype()){
							junctionNode.setSubtype(GraphGuideNode.SUBTYPE_JUNCTION_DOWN);
						}else{
							junctionNode.setSubtype(GraphGuideNode.SUBTYPE_JUNCTION_BOTH);
						}
					}
					junctionNode.addAlternate(traverseVersionTree(altVersion, nonTrackNodes, false, altVersionId, curYOffset+altYOffset));
					firstAltNode = (GraphGuideNode)visitedMap.get(altVersionId);
					if(null == firstAltNode){
						firstAltNode = (GraphGuideNode)nonTrackNodes.get(altVersionId);
					}
					firstAltNode.addContributor(junctionNode);
				}else{
					junctionCreateTimeSet = true;
					junctionNode.setCreationTime(curNode.getSortTimestamp()+3);
					junctionNode.setId(curModelNode.getId());
					if(GraphGuideNode.SUBTYPE_JUNCTION_UP != junctionNode.getSubtype() && GraphGuideNode.SUBTYPE_JUNCTION_BOTH != junctionNode.getSubtype()){
						junctionNode.setSubtype(GraphGuideNode.SUBTYPE_JUNCTION_DOWN);
					}else{
						junctionNode.setSubtype(GraphGuideNode.SUBTYPE_JUNCTION_BOTH);
					}
					junctionNode.addAlternate(traverseVersionTree(altVersion, nonTrackNodes, false, altVersionId, curYOffset+altYOffset));
					firstAltNode = (GraphGuideNode)visitedMap.get(altVersionId);
					if(null == firstAltNode){
						firstAltNode = (GraphGuideNode)nonTrackNodes.get(altVersionId);
					}
					firstAltNode.addContributor(junctionNode);
				}
				GraphGuideNode lastAlternate = junctionNode.getAlternates()[junctionNode.getAlternates().length-1];
				// The next alternate moves one level lower only when the one just added sits below
				// this track. Example: at curYOffset 2 the first alternate is sent to level 3; if
				// it stays there, the next one is sent to level 4.
				if(lastAlternate.getMinYLevel() > curYOffset){
					altYOffset++;
				}
			}
			// With no down alternate, the junction takes the earliest alternate's id and a time 3
			// below it, so insertJunctionsIntoSortedList places it before that alternate's node.
			if(!junctionCreateTimeSet){
				GraphGuideNode earliestNode = findEarliestCreatedAlternate(junctionNode.getAlternates());
				junctionNode.setCreationTime(earliestNode.getCreationTime()-3);
				junctionNode.setId(earliestNode.getId());
				if(GraphGuideNode.SUBTYPE_JUNCTION_DOWN != junctionNode.getSubtype() && GraphGuideNode.SUBTYPE_JUNCTION_BOTH != junctionNode.getSubtype()){
					junctionNode.setSubtype(GraphGuideNode.SUBTYPE_JUNCTION_UP);
				}else{
					junctionNode.setSubtype(GraphGuideNode.SUBTYPE_JUNCTION_BOTH);
				}
			}
			//-------------------------------------------------------------
			// Queered by having two up arrows on a version.
			//-------------------------------------------------------------
			if(GraphGuideNode.SUBTYPE_JUNCTION_BOTH == junctionNode.getSubtype()){
				GraphGuideNode tieNode;
				tieNode = findEarliestUpNode(junctionNode);
				if(null != tieNode){
					//-----------------------------------
					// Tie the break with the earliest up alternate.
					//-----------------------------------
					junctionNode.setId(tieNode.getId());
				}
			}
			//-------------------------------------------------------------
			// We should only pick one arrow direction to be sent down.
			//-------------------------------------------------------------
			if(junctionNode.getAlternates().length > 1 &&
				(GraphGuideNode.SUBTYPE_JUNCTION_BOTH == junctionNode.getSubtype() ||
				GraphGuideNode.SUBTYPE_JUNCTION_UP == junctionNode.getSubtype())){
			List altList = null;
			GraphGuideNode altToMove;
			GraphGuideNode newJunction;
					//--------------------------------------------------
					// Wedge in a new junction node to handle down arrows
					// below the up arrows.
					//--------------------------------------------------
					int altSizeControlCount = 0;
					if(GraphGuideNode.SUBTYPE_JUNCTION_UP == junctionNode.getSubtype()){
						altSizeControlCount = 1;
						altList = new ArrayList(Arrays.asList(junctionNode.getAlternates()));
					}else{
						altList = getUpAlternates(junctionNode);
					}
					GraphGuideNode lastAddedJunction = null;
					// For SUBTYPE_JUNCTION_UP, one alternate stays on the original junction. For SUBTYPE_JUNCTION_BOTH,
					// all up alternates are moved and the down ones stay. Alternates are taken
					// from the end of the list, and each new junction is linked directly after the
					// original one, so the chain ends with the first junction created.
					while(altList.size() > altSizeControlCount){
						altToMove = (GraphGuideNode)altList.remove(altList.size()-1);
						newJunction = new GraphGuideNode(GraphGuideNode.TYPE_JUNCTION);
						if(null == lastAddedJunction){
							lastAddedJunction = newJunction;
						}
						modelList.add(newJunction);
						newJunction.setLabel("junction");
						newJunction.setMaster(isMasterTrack);
						newJunction.setMinYLevel(curYOffset);
						newJunction.setChild(junctionNode.getChild());
						newJunction.setCreationTime(altToMove.getCreationTime() - 3);
						newJunction.setId(altToMove.getId());
						newJunction.addAlternate(altToMove);
						newJunction.setSubtype(GraphGuideNode.SUBTYPE_JUNCTION_UP);
						junctionNode.removeAlternate(altToMove);
						junctionNode.setChild(newJunction);
					}
					// now we set the id.
					if(GraphGuideNode.SUBTYPE_JUNCTION_BOTH == junctionNode.getSubtype()){
						junctionNode.setId(junctionNode.getContributorId());
						junctionNode.setSubtype(GraphGuideNode.SUBTYPE_JUNCTION_DOWN);
					}else if(junctionNode.getAlternates().length > 0){
						junctionNode.setId(junctionNode.getAlternates()[0].getId());
					}
					// lastAddedJunction holds the first junction created, which is the tail of the
					// chain. The splice below hangs the old child off that tail, while
					// firstJunction is the head.
					if(null != lastAddedJunction){
						junctionNode = lastAddedJunction;
					}
			}
			if(junctionNode.equals(curModelNode.getChild())){
				modelList.remove(curModelNode.getChild());
				curModelNode.setChild(curModelNode.getChild().getChild());
			}
			// When the next node is not a normal node, neither node is an unconfirmed begin node,
			// and the junction is not SUBTYPE_JUNCTION_DOWN, the junction chain goes after that next node
			// instead of directly after curModelNode.
			if(null != curModelNode.getChild() && 
				!isNormalNode(curModelNode.getChild()) &&
				GraphGuideNode.TYPE_UNCONFIRMED_BEGIN != curModelNode.getType() && 
				GraphGuideNode.TYPE_UNCONFIRMED_BEGIN != curModelNode.getChild().getType() &&
				GraphGuideNode.SUBTYPE_JUNCTION_DOWN != junctionNode.getSubtype()){
				GraphGuideNode oldChild = curModelNode.getChild().getChild();
				curModelNode.getChild().setChild(firstJunction);
				junctionNode.setChild(oldChild);
			}else{
				junctionNode.setChild(curModelNode.getChild());
				curModelNode.setChild(firstJunction);
			}
			curModelNode = junctionNode;
		}
		return returnNode;
	}
	private VersionNode[] removeFromVersionNodeArray(VersionNode[] versionNodes, int index){
		// A null array or out-of-range index returns an empty array, which the caller treats as no
		// conflict children left.
		if(null == versionNodes || index >= versionNodes.length){
			return new VersionNode[0];
		}
		VersionNode[] newNodes = new VersionNode[versionNodes.length-1];
		int count = 0;
		for(int i=0;i<versionNodes.length;i++){
			if(i != index){
				newNodes[count++] = versionNodes[i];
			}
		}
		return newNodes;
	}
	private VersionNode[] combineVersionNodeArrays(VersionNode[] array1, VersionNode[] array2){
		int sizeArray1 = 0;
		int sizeArray2 = 0;
		if(null != array1){
			sizeArray1 = array1.length;
		}
		if(null != array2){
			sizeArray2 = array2.length;
		}
		// Null arrays count as empty; array1 comes first.
		VersionNode[] combined = new VersionNode[sizeArray1 + sizeArray2];
		int count = 0;
		if(null != array1){
			for(int i=0;i<array1.length;i++){
				combined[count++] = array1[i];
			}
		}
		if(null != array2){
			for(int i=0;i<array2.length;i++){
				combined[count++] = array2[i];
			}
		}
		return combined;
	}
	private List getUpAlternates(GraphGuideNode node){
		GraphGuideNode[] alternates = node.getAlternates();
		List upList = new ArrayList();
		for(int i=0;i<alternates.length;i++){
			GraphGuideNode alternate = alternates[i];
			// Includes alternates on the same level, unlike findEarliestUpNode, which takes only
			// those strictly above.
			if(alternate.getMinYLevel() <= node.getMinYLevel()){
				boolean altAdded = false;
				for(int j=0, size=upList.size();j < size;j++){
					GraphGuideNode guideNode = (GraphGuideNode)upList.get(j);
					// The list is in ascending creation time; ties keep input order.
					if(alternate.getCreationTime() < guideNode.getCreationTime()){
						upList.add(j, alternate);
						altAdded = true;
						break;
					}
				}
				if(!altAdded){
					upList.add(alternate);
				}
			}
		}
		return upList;
	}
	
	private GraphGuideNode findEarliestUpNode(GraphGuideNode junction){
		GraphGuideNode earliestAlternate = null;
		GraphGuideNode[] alternates = junction.getAlternates();
		for(int i=0;i<alternates.length;i++){
			GraphGuideNode alternate = alternates[i];
			if(alternate.getMinYLevel() < junction.getMinYLevel()){
				if(null == earliestAlternate || earliestAlternate.getCreationTime() > alternate.getCreationTime()){
					earliestAlternate = alternate;
				}
			}
		}
		return earliestAlternate;
	}
	private long findEarliestTimestamp(List fileEntities){
		// -1 means none yet, so timestamps are taken as non-negative. An empty list returns -1.
		long earliestTimestamp = -1;
		Iterator iterator = fileEntities.iterator();
		while(iterator.hasNext()){
			FileEntity fileEntity = (FileEntity)iterator.next();
			if(earliestTimestamp < 0 || fileEntity.getTimestamp() < earliestTimestamp){
				earliestTimestamp = fileEntity.getTimestamp();
			}
		}
		return earliestTimestamp;
	}
	private GraphGuideNode findEarliestCreatedAlternate(GraphGuideNode[] alternates){
		// Needs at least one alternate; ties keep the first.
		GraphGuideNode earliestNode = alternates[0];
		long minCreationTime = earliestNode.getCreationTime();
		for(int i=1;i<alternates.length;i++){
			GraphGuideNode alternate = alternates[i];
			if(minCreationTime > alternate.getCreationTime()){
				minCreationTime = alternate.getCreationTime();
				earliestNode = alternate;
			}
		}
		return earliestNode;
	}
	//
	// Find the node with the specified id.
	//
	private GraphGuideNode findNodeById(GraphGuideNode guideNode, Identifier pointedAltId){
		GraphGuideNode curNode = guideNode;
		while(null != curNode){
			Identifier curId = curNode.getId();
			if(null != curId && curId.equals(pointedAltId)){
				return curNode;
			}
			curNode = curNode.getChild();
		}
		// Falls back to the last node of the chain.
		return findLastNode(guideNode);
	}
	private GraphGuideNode findNodeById(List list, Identifier id){
		Iterator iterator = list.iterator();
		while(iterator.hasNext()){
			GraphGuideNode node = (GraphGuideNode)iterator.next();
			// Every node in the list must have a non-null id.
			if(node.getId().equals(id)){
				return node;
			}
		}
		return null;
	}
	private boolean isNormalNode(GraphGuideNode guideNode){
		// TYPE_NORMAL_NODE and TYPE_SERVER_NODE count as normal.
		if((GraphGuideNode.TYPE_NORMAL_NODE != guideNode.getType()) && (GraphGuideNode.TYPE_SERVER_NODE != guideNode.getType())){
			return false;
		}
		return true;
	}
	//
	// Find the next normal node.
	//
	private GraphGuideNode findNextNormalNode(GraphGuideNode guideNode){
		GraphGuideNode curNode = guideNode;
		while(null != curNode){
			if(isNormalNode(curNode)){
				return curNode;
			}
			curNode = curNode.getChild();
		}
		// Returns the starting node when no normal node follows.
		return guideNode;
	}
	//
	// This gets to the last node of a track, stopping at an unconfirmed
	// begin node if one follows.
	//
	private GraphGuideNode findLastNode(GraphGuideNode guideNode){
		GraphGuideNode curNode = guideNode;
		GraphGuideNode childNode;
		while(null != curNode){
			childNode = curNode.getChild();
			if(null == childNode){
				return curNode;
			}
			// An unconfirmed begin child ends the track and is returned itself.
			if(GraphGuideNode.TYPE_UNCONFIRMED_BEGIN == childNode.getType()){
				return childNode;
			}
			curNode = childNode;
		}
		return guideNode;
	}

}
