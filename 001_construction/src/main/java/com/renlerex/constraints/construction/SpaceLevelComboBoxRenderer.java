/*
 * Draws combo box entries for space levels, replacing the strings top and bottom with level names
 * kept here in English and Finnish, and passes every value on to the basic renderer.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.util.LocalizedString;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

class SpaceLevelComboBoxRenderer extends BasicComboBoxRenderer
{
   private static final long serialVersionUID = 1L;

   private static LocalizedString bottomLevel = new LocalizedString("en", "Bottom");
   private static LocalizedString topLevel = new LocalizedString("en", "Top");

   static
   {
      bottomLevel.addValue("fi",
         "Lattiataso");
      topLevel.addValue("fi",
         "Katon taso");
   }

   public Component getListCellRendererComponent(JList list, Object value, int index,
      boolean isSelected, boolean cellHasFocus)
   {
      // Näytetään tasojen lokalisoidut nimet
      if ((value != null) && (value instanceof String))
      {
         // The match is case-sensitive, unlike the side renderer, so other spellings and other
         // objects are drawn as given.
         if (value.equals("top"))
         {
            value = topLevel.getValue();
         }
         else if (value.equals("bottom"))
         {
            value = bottomLevel.getValue();
         }
      }
      return super.getListCellRendererComponent(list, value, index, isSelected,
         cellHasFocus);
   }

}
