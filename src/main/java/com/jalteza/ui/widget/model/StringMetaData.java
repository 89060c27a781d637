package com.jalteza.ui.widget.model;

/**
 * One piece of text drawn below a version graph node: its text, kind (0 link, 1 plain text, as in
 * ResourceSubstring), tooltip, the action id and argument a link runs, and its box in graph
 * coordinates.
 */
public class StringMetaData
{
    /** The graph node the text belongs to. */
    private Object owner;
    private int type;
    private String text;
    private String toolTip;
    private String link;
    private Object linkArg;
    private int x;
    private int y;
    private int width;
    private int height;

    public StringMetaData(Object owner, int type, String text, String toolTip, String link,
            Object linkArg, int x, int y, int width, int height)
    {
        this.owner = owner;
        this.type = type;
        this.text = text;
        this.toolTip = toolTip;
        this.link = link;
        this.linkArg = linkArg;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getType()
    {
        return type;
    }

    public String getText()
    {
        return text;
    }

    public String getToolTip()
    {
        return toolTip;
    }

    /**
     * @return the id of the action a click on this link runs
     */
    public String getLink()
    {
        return link;
    }

    public Object getLinkArg()
    {
        return linkArg;
    }

    public int getX()
    {
        return x;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public int getY()
    {
        return y;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
