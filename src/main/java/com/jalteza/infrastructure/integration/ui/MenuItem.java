/*
 * A menu or toolbar entry that holds text fields, flags and a type code, and can flatten itself
 * into one '|'-delimited string. Every text setter rejects null and '|', so that string always
 * splits back into nine fields. The constructors funnel through the setters, which apply those
 * checks, and subclasses fix the type before setting selection. equals and hashCode use the same
 * seven fields.
 */
package com.jalteza.infrastructure.integration.ui;

import com.jalteza.util.Verify;

public class MenuItem
implements MenuElement {

   /**
    * The five type codes double as indexes into TYPE_STRINGS, so they must stay 0 to 4 and
    * distinct.
    */
   public static final int TYPE_CHECK = 0;
   public static final int TYPE_CASCADE = 1;
   public static final int TYPE_PUSH = 2;
   public static final int TYPE_RADIO = 3;
   public static final int TYPE_SEPARATOR = 4;
   /**
    * Sized to the type count; serialize reads it by type code, so a type outside 0 to 4 would fail
    * there with an index error.
    */
   private static final String[] TYPE_STRINGS = new String[5];
   static {
      TYPE_STRINGS[TYPE_CHECK] = "CHECK";
      TYPE_STRINGS[TYPE_CASCADE] = "CASCADE";
      TYPE_STRINGS[TYPE_PUSH] = "PUSH";
      TYPE_STRINGS[TYPE_RADIO] = "RADIO";
      TYPE_STRINGS[TYPE_SEPARATOR] = "SEPARATOR";
   }

   public static final String CHROME_MENU = "menu.chrome";

   public static final String FILE_MENU = "menu.file";

   public static final String CHROME_TOOLBAR = "toolbar.chrome";

   private static final char SEPARATOR = '|';
   /**
    * Defaults to CHROME_MENU; setMenuId only accepts the three menu constants.
    */
   private String menuId = CHROME_MENU;
   private String id = "";
   /**
    * No constructor sets this; only setParameter changes it from empty.
    */
   private String parameter = "";
   private String icon = "";
   private String label = "";
   private String description = "";

   private boolean isEnabled;
   private boolean isSelected;

   private int type;


   /**
    * Assigns the type directly, skipping both the setType range check and every field setter, so
    * the strings keep their defaults. MenuSeparator relies on this.
    */
   protected MenuItem(int type) {
      this.type = type;
   }

   /**
    * The type is set before any flag, because setIsSelected, called later by subclasses, checks
    * it; isSelected stays false here.
    */
   protected MenuItem(int type, String id, String icon,
                      String label, String description, boolean isEnabled) {
      setType(type);
      setId(id);
      setIcon(icon);
      setLabel(label);
      setDescription(description);
      setIsEnabled(isEnabled);
   }

   protected MenuItem(int type, String id,
                      String label, String description, boolean isEnabled) {
      this(type, id, "", label, description, isEnabled);
   }

   /**
    * The public constructors always build TYPE_PUSH items.
    */
   public MenuItem(String id, String icon, String label, String description, boolean isEnabled) {
      this(MenuItem.TYPE_PUSH, id, icon, label, description, isEnabled);
   }

   public MenuItem(String id, String label, String description, boolean isEnabled) {
      this(MenuItem.TYPE_PUSH, id, "", label, description, isEnabled);
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }

      if (!(obj instanceof MenuItem)) {
         return false;
      }

      MenuItem other = (MenuItem) obj;

      // description and parameter are not compared, so two items that differ only there count as
      // equal.
      if (!id.equals(other.id)) {
         return false;
      }

      if (type != other.type) {
         return false;
      }

      if (!(menuId.equals(other.menuId))) {
         return false;
      }

      if (!label.equals(other.label)) {
         return false;
      }

      if (isEnabled != other.isEnabled) {
         return false;
      }

      if (isSelected != other.isSelected) {
         return false;
      }

      if (icon != null ? !icon.equals(other.icon) : other.icon != null) {
         return false;
      }

      return true;
   }

   public int hashCode() {
      /* ad hoc implementation. Could be better */
      int result = id.hashCode();
      result = 29 * result + type;
      result = 29 * result + menuId.hashCode();
      // Uses the same seven fields as equals, so equal items always hash alike.
      result = 29 * result + (icon != null ? icon.hashCode() : 0);
      result = 29 * result + label.hashCode();
      result = 29 * result + (isEnabled ? 1 : 0);
      result = 29 * result + (isSelected ? 1 : 0);
      return result;
   }

   private boolean isValidValue(String value) {
      // '|' is banned because serialize uses it as the field delimiter.
      return value != null && value.indexOf(SEPARATOR) == -1;
   }

   /**
    * Joins the item's fields with SEPARATOR, ending with the type name.
    */
   public String serialize() {
      // Example: a push item with id "save", label "Save" and description "Saves", enabled, with
      // the other fields at their defaults, gives "menu.chrome|save|||Save|Saves|true|false|PUSH".
      StringBuffer serializedValue = new StringBuffer();
      serializedValue.append(menuId);
      serializedValue.append(SEPARATOR);
      serializedValue.append(id);
      serializedValue.append(SEPARATOR);
      serializedValue.append(parameter);
      serializedValue.append(SEPARATOR);
      serializedValue.append(icon);
      serializedValue.append(SEPARATOR);
      serializedValue.append(label);
      serializedValue.append(SEPARATOR);
      serializedValue.append(description);
      serializedValue.append(SEPARATOR);
      serializedValue.append(isEnabled);
      serializedValue.append(SEPARATOR);
      serializedValue.append(isSelected);
      serializedValue.append(SEPARATOR);
      serializedValue.append(TYPE_STRINGS[getType()]);
      return serializedValue.toString();
   }

   public String getMenuId() {
      return menuId;
   }

   public final void setMenuId(String menuId) {
      Verify.argument(isValidValue(menuId),
         "'menuId' can't be null or include SEPARATOR");
      // Beyond the format check, the value must be CHROME_MENU, FILE_MENU or CHROME_TOOLBAR;
      // anything else fails Verify.argument.
      Verify.argument(CHROME_MENU.equals(menuId) ||
         FILE_MENU.equals(menuId) ||
         CHROME_TOOLBAR.equals(menuId));
      this.menuId = menuId;
   }

   public String getId() {
      return id;
   }

   public final void setId(String id) {
      Verify.argument(isValidValue(id),
         "'id' can't be null or include SEPARATOR");
      this.id = id;
   }

   public final String getParameter() {
      return parameter;
   }

   public final void setParameter(String parameter) {
      Verify.argument(isValidValue(parameter),
         "'parameter' can't be null or include SEPARATOR");
      this.parameter = parameter;
   }

   public String getIcon() {
      return icon;
   }

   public final void setIcon(String icon) {
      // Unlike the other setters, null is accepted here and stored as an empty string, so icon
      // never holds null after this runs.
      if (icon != null) {
         Verify.argument(isValidValue(icon),
            "'icon' can't be null or include SEPARATOR");
      }
      if (icon == null) {
         icon = "";
      }
      this.icon = icon;
   }

   public final String getLabel() {
      return label;
   }

   public final void setLabel(String label) {
      Verify.argument(isValidValue(label),
         "'label' can't be null or include SEPARATOR");
      this.label = label;
   }

   public final String getDescription() {
      return description;
   }

   public final void setDescription(String description) {
      Verify.argument(isValidValue(description),
         "'description' can't be null or include SEPARATOR");
      this.description = description;
   }

   public final boolean getIsEnabled() {
      return isEnabled;
   }

   public final void setIsEnabled(boolean isEnabled) {
      this.isEnabled = isEnabled;
   }

   protected final boolean getIsSelected() {
      return isSelected;
   }

   protected final void setIsSelected(boolean isSelected) {
      // Selection is only meaningful for check and radio items; any other type fails Verify.state.
      Verify.state(getType() == TYPE_CHECK || getType() == TYPE_RADIO);
      this.isSelected = isSelected;
   }

   public int getType() {
      return type;
   }

   public void setType(int type) {
      Verify.argument(type == TYPE_CASCADE ||
         type == TYPE_CHECK ||
         type == TYPE_PUSH ||
         type == TYPE_RADIO ||
         type == TYPE_SEPARATOR);
      this.type = type;
   }

   /**
    * This output is for debugging and leaves out menuId, parameter and type.
    */
   public String toString() {
      StringBuffer strBuf = new StringBuffer();
      strBuf.append((new StringBuffer()).append(getClass().getName()).append("@").append(hashCode()).append("\n").toString());
      strBuf.append("***************************\n");
      strBuf.append((new StringBuffer()).append("  id: ").append(id).append("\n").toString());
      strBuf.append((new StringBuffer()).append("  icon: ").append(icon).append("\n").toString());
      strBuf.append((new StringBuffer()).append("  label: ").append(label).append("\n").toString());
      strBuf.append((new StringBuffer()).append("  description: ").append(description).append("\n").toString());
      strBuf.append((new StringBuffer()).append("  isEnabled: ").append(isEnabled).append("\n").toString());
      strBuf.append((new StringBuffer()).append("  isSelected: ").append(isSelected).append("\n").toString());
      strBuf.append("***************************\n");
      return strBuf.toString();
   }

}
