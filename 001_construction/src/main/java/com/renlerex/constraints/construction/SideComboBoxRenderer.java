/*
 * Draws combo box entries, showing the strings top and bottom, matched without regard to case, as
 * the localized side names held in static fields of WindowBorderDistanceToWallBorderConstraint;
 * any other string, or any non-string value, goes to the basic renderer unchanged.
 */
package com.renlerex.constraints.construction;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

class SideComboBoxRenderer extends BasicComboBoxRenderer
{
   private static final long serialVersionUID = 1L;
   private String getLocalizedSide(String loc)
   {
      if (loc.equalsIgnoreCase("top"))
        return WindowBorderDistanceToWallBorderConstraint.top.getValue();
      if (loc.equalsIgnoreCase("bottom"))
        return WindowBorderDistanceToWallBorderConstraint.bottom.getValue();
      return loc;
   }
   
   public Component getListCellRendererComponent(JList list, Object value, int index,
         boolean isSelected, boolean cellHasFocus)
   {
      if (value != null && value instanceof String)
        value = getLocalizedSide((String)value);
      return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      
   }
}
