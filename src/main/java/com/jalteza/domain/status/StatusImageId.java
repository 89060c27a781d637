/*
 * Fixed set of image identifiers, each wrapping a bitmap file name that toString returns for use
 * as an image id string.
 */
package com.jalteza.domain.status;

public class StatusImageId {
    public static final StatusImageId BRANCH_DONE = new StatusImageId("branch_done.bmp");
    public static final StatusImageId BRANCH_DONE_POPUP = new StatusImageId("branch_done.bmp");
    public static final StatusImageId BRANCH_MASTER_NO_POPUP = new StatusImageId("branch_master_no_popup.bmp");
    public static final StatusImageId BRANCH_MAST_NO = new StatusImageId("branch_master_no.bmp");
    public static final StatusImageId BRANCH_MAST_YES = new StatusImageId("branch_master_yes.bmp");
    public static final StatusImageId BRANCH_MAST_YES_POPUP = new StatusImageId("branch_master_yes_popup.bmp");
    public static final StatusImageId BRANCH_TODO = new StatusImageId("branch_todo.bmp");
    public static final StatusImageId BRANCH_TODO_POPUP = new StatusImageId("branch_todo_popup.bmp");
    public static final StatusImageId BRANCH_UNTRACKED = new StatusImageId("branch_untracked.bmp");
    public static final StatusImageId CONTROL_ME = new StatusImageId("control_me.bmp");
    public static final StatusImageId CONTROL_NOBODY = new StatusImageId("control_nobody.bmp");
    public static final StatusImageId CONTROL_NOBODY_POPUP = new StatusImageId("control_nobody_popup.bmp");
    public static final StatusImageId CONTROL_OTHER = new StatusImageId("control_other.bmp");
    public static final StatusImageId CONTROL_OTHER_POPUP = new StatusImageId("control_other_popup.bmp");
    public static final StatusImageId CONTROL_UNTRACKED = new StatusImageId("control_untracked.bmp");
    public static final StatusImageId FRESHNESS_NO = new StatusImageId("freshness_no.bmp");
    public static final StatusImageId FRESHNESS_NO_POPUP = new StatusImageId("freshness_no_popup.bmp");
    public static final StatusImageId FRESHNESS_UNTRACKED = new StatusImageId("freshness_untracked.bmp");
    public static final StatusImageId FRESHNESS_YES = new StatusImageId("freshness_yes.bmp");
    public static final StatusImageId FRESHNESS_YES_POPUP = new StatusImageId("freshness_yes_popup.bmp");
    public static final StatusImageId MASTER = new StatusImageId("master.bmp");


    private String id;
    /**
     * The private constructor keeps the set closed to the constants above; with no equals
     * override, two ids are equal only when they are the same constant.
     */
    private StatusImageId(String id) {
        this.id = id;
    }

    /**
     * Callers such as RatificationFailureStatus pass toString() into row constructors, so this
     * file name becomes the image id string that StatusBaseImpl later returns.
     */
    public String toString() {
        return id;
    }
}
