/* Stand-in for the host program's Ui: only what this project calls. */
package com.renlerex.sae.ui;

import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;
import java.awt.Container;

/** Renderers and window helpers. */
public class Ui {

    private static String text(Object value) {
        if (value instanceof Class) return SEntity.getLocalizedClassName((Class<?>) value);
        return value == null ? "" : value.toString();
    }

    private static class TextRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
            super.getListCellRendererComponent(list, text(value), index, selected, focus);
            if (value instanceof BuildingIndustryDomains) setIcon(((BuildingIndustryDomains) value).getIcon());
            return this;
        }
    }

    private static class TextTableRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;

        protected void setValue(Object value) {
            setText(text(value));
        }
    }

    /** Shows disciplines in tables by their names, and in lists with their icons too. */
    public static class DomainRenderer extends TextTableRenderer implements ListCellRenderer<Object> {
        private static final long serialVersionUID = 1L;
        private final TextRenderer listRenderer = new TextRenderer();

        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focus) {
            return listRenderer.getListCellRendererComponent(list, value, index, selected, focus);
        }
    }

    /** Shows classes by their names in words. */
    public static ListCellRenderer getClassListCellRenderer() {
        return new TextRenderer();
    }

    public static TableCellRenderer getClassTableCellRenderer() {
        return new TextTableRenderer();
    }

    /** Shows disciplines with their icons. */
    public static ListCellRenderer getDomainListCellRenderer() {
        return new TextRenderer();
    }

    public static DomainRenderer getDomainTableCellRenderer() {
        return new DomainRenderer();
    }

    /** Places the window in the middle of the container. */
    public static void centerInContainer(Component window, Container container) {
        if (window instanceof java.awt.Window) ((java.awt.Window) window).setLocationRelativeTo(container);
    }
}
