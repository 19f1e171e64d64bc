package com.renlerex.constraints.construction;

import java.util.Vector;

/**
 * A rule whose results a tools panel shows in colours, one row per category. Each row of the
 * visualization info is a Vector of: (String) component type, (String) category name as the rule
 * names its category, (Boolean) whether the category is shown, (java.awt.Color) its colour.
 */
public interface VisualizationInfoInterface
{
    /**
     * Returns the rows of the visualization, the live vector that the panel edits.
     */
    Vector getVisualizationInfo();

    /**
     * Returns the building storeys whose components are shown.
     */
    Vector getSelectedStories();

    /**
     * Keeps the building storeys whose components are shown.
     */
    void saveSelectedStories(Vector selStories);

    /**
     * Returns the heading of the category column.
     */
    String getFirstColumnName();

    /**
     * Returns the heading of the component type column.
     */
    String getTypeColumnName();
}
