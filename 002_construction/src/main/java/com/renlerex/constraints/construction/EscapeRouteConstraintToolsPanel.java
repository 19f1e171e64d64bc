/*
 * Draws a check's escape routes into the 3D view through the visualization plugin, from four sets:
 * route edges, shared edges, spaces and storeys. The sets are filled either by addVisualizations
 * from the rule's checked spaces or by the visualize methods that the rule calls. showComponents,
 * showRoutes and showFireCompartments each read the sets and send tasks only while their check box
 * is on. Switching a box calls refresh, which resets the view's highlighting and draws again from
 * the sets as they stand, without asking the rule again.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SFireCompartment;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.saf.plugins.routeplugin.graph.Route;
import com.renlerex.saf.plugins.routeplugin.graph.RouteEdge;
import com.renlerex.saf.plugins.routeplugin.graph.RouteGraphEdge;
import com.renlerex.saf.plugins.routeplugin.graph.routegenerators.RouteGenerator;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.ComponentVisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.tasks.TransparentVisualizationTask;
import com.renlerex.sai.pmi.IComponent;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JCheckBox;
import javax.vecmath.Color3f;

/**
 * The tools panel of the escape route rule. It shows in the 3D view the escape routes, the spaces
 * and doors on them and the fire compartments of their storeys, each while its check box is on.
 * After a check it shows the routes of every checked space; a problem that is shown narrows them
 * to the routes of its spaces.
 */
public class EscapeRouteConstraintToolsPanel extends ConstraintToolsPanel implements ActionListener
{
    private static final long serialVersionUID = 1L;

    /** Routes are drawn green, the stretches that routes share orange. */
    private static final Color3f ROUTE_COLOR = new Color3f(0.0f, 0.8f, 0.0f);
    private static final Color3f SHARED_COLOR = new Color3f(1.0f, 0.5f, 0.0f);
    /**
     * Spaces are yellow at half transparency and compartments blue at 0.7 transparency.
     */
    private static final Color3f SPACE_COLOR = new Color3f(1.0f, 1.0f, 0.0f);
    private static final Color3f COMPARTMENT_COLOR = new Color3f(0.0f, 0.5f, 1.0f);

    private final EscapeRouteConstraint rule;

    final JCheckBox routesCheckBox;
    final JCheckBox componentsCheckBox;
    final JCheckBox fireCompartmentsCheckBox;

    /**
     * Linked sets keep the edges in the order they were added and hold an edge once, even when
     * several routes pass it.
     */
    private final Set<RouteEdge> routeEdges = new LinkedHashSet<RouteEdge>();
    private final Set<RouteEdge> sharedEdges = new LinkedHashSet<RouteEdge>();
    /**
     * TreeSets order spaces and storeys by their natural order and hold each one once.
     */
    private final Set<SSpace> spaces = new TreeSet<SSpace>();
    private final Set<SBuildingStorey> storeys = new TreeSet<SBuildingStorey>();

    EscapeRouteConstraintToolsPanel(EscapeRouteConstraint rule)
    {
        super();
        this.rule = rule;
        // One row for each of the three check boxes.
        setLayout(new GridLayout(3, 1));
        // Routes and components are shown from the start, and fire compartments only once their
        // box is ticked.
        routesCheckBox = addCheckBox("toolsPanel.routes", true);
        componentsCheckBox = addCheckBox("toolsPanel.components", true);
        fireCompartmentsCheckBox = addCheckBox("toolsPanel.fireCompartments", false);
    }

    private JCheckBox addCheckBox(String key, boolean selected)
    {
        // The label is the rule's localized text for the key, and the panel listens to each box.
        JCheckBox checkBox = new JCheckBox(rule.getString(key), selected);
        checkBox.addActionListener(this);
        add(checkBox);
        return checkBox;
    }

    /** A check box was switched: the view shows anew what the boxes now choose. */
    public void actionPerformed(ActionEvent e)
    {
        refresh();
    }

    private void refresh()
    {
        // The highlighting is reset first, so the three show methods below draw onto a reset view
        // and a box that is off adds nothing.
        show(new VisualizationTask()
        {
            public void visualize(VisualizationInterface view)
            {
                view.resetHighlighted();
            }
        });
        showComponents();
        showRoutes();
        showFireCompartments();
    }

    /** Shows the routes of every space of the last check, with their components and compartments. */
    void addVisualizations()
    {
        // The sets of an earlier check are emptied so that only this check's routes are drawn.
        clear();
        for (Entity entity : rule.getCheckedComponents())
        {
            // Only spaces have routes; other checked entities are skipped.
            if (entity instanceof SSpace)
            {
                SSpace space = (SSpace)entity;
                Route[] routes = rule.getFullRoutes(space);
                for (Route route : routes)
                {
                    Collections.addAll(routeEdges, route.getEdges());
                }
                // The rule adds to sharedEdges the stretches that this space's own routes share,
                // so the set grows over the loop.
                rule.getSharedEdgesForRoutes(space, new HashSet<Route>(Arrays.asList(routes)), sharedEdges);
                spaces.add(space);
                // These are the storeys that the space is related to through SContains;
                // showFireCompartments looks for compartments in them.
                storeys.addAll(space.getRelated(SContains.class, false, SBuildingStorey.class));
            }
        }
        showComponents();
        showRoutes();
        showFireCompartments();
    }

    /** Takes the panel's routes, components and compartments out of the view. */
    void removeVisualizations()
    {
        // With the sets empty, refresh resets the view and the show methods then find nothing to
        // draw.
        clear();
        refresh();
    }

    private void clear()
    {
        routeEdges.clear();
        sharedEdges.clear();
        spaces.clear();
        storeys.clear();
    }

    /** Shows the spaces and doors that the route edges pass, and the spaces themselves in colour. */
    void visualizeComponents(Set<RouteEdge> routeEdges, Set<SSpace> spaces)
    {
        // Route edges are replaced here too, so a later showRoutes draws these edges.
        replace(this.routeEdges, routeEdges);
        replace(this.spaces, spaces);
        showComponents();
    }

    /** Draws the route edges, and over them the stretches that routes share. */
    void visualizeRoutes(Set<RouteEdge> routeEdges, Set<RouteEdge> sharedEdges)
    {
        replace(this.routeEdges, routeEdges);
        replace(this.sharedEdges, sharedEdges);
        showRoutes();
    }

    /** Shows the fire compartments of the storeys. */
    void visualizeFireCompartments(Set<SBuildingStorey> storeys)
    {
        replace(this.storeys, storeys);
        showFireCompartments();
    }

    /** The rule clears its sets after handing them over, so they are copied. */
    private static <T> void replace(Set<T> target, Set<? extends T> source)
    {
        // The source must not be the target itself, or clear would empty both and nothing would be
        // added.
        target.clear();
        target.addAll(source);
    }

    private static void show(VisualizationTask task)
    {
        // Every task goes to the single visualizer of the plugin.
        VisualizationPlugin.getInstance().getVisualizer().visualize(task);
    }

    private void showComponents()
    {
        // This collects the components that graph edges pass and the components at their two end
        // points. End points without a component give null and are skipped.
        Set<IComponent> onRoutes = new TreeSet<IComponent>();
        for (RouteEdge edge : routeEdges)
        {
            if (edge instanceof RouteGraphEdge)
            {
                RouteGraphEdge graphEdge = (RouteGraphEdge)edge;
                Collections.addAll(onRoutes, graphEdge.getComponents());
                for (IComponent end : new IComponent[] {graphEdge.getSourceEndPoint().getComponent(),
                    graphEdge.getTargetEndPoint().getComponent()})
                {
                    if (end != null)
                    {
                        onRoutes.add(end);
                    }
                }
            }
        }
        // Spaces are taken out so that they are drawn in colour by the second task, not as
        // transparent route components.
        onRoutes.removeAll(spaces);
        // The && binds before the ||: with the box on, empty route components but one space, both
        // tasks are still sent.
        if (!componentsCheckBox.isSelected() || onRoutes.isEmpty() && spaces.isEmpty())
        {
            return;
        }
        show(new TransparentVisualizationTask(onRoutes));
        ComponentVisualizationTask spaceVisualization = new ComponentVisualizationTask(spaces, SPACE_COLOR);
        spaceVisualization.setTransparency(0.5f);
        show(spaceVisualization);
    }

    private void showRoutes()
    {
        if (!routesCheckBox.isSelected())
        {
            return;
        }
        // The rule's generator breaks each graph edge into the route edges that are drawn; edges
        // that are not graph edges are not drawn green.
        RouteGenerator generator = rule.getRouteGenerator();
        List<RouteEdge> stretches = new ArrayList<RouteEdge>();
        for (RouteEdge edge : routeEdges)
        {
            if (edge instanceof RouteGraphEdge)
            {
                stretches.addAll(Arrays.asList(((RouteGraphEdge)edge).getRouteEdges(generator)));
            }
        }
        addLines(stretches, ROUTE_COLOR);
        // Shared edges are drawn directly and after the green lines.
        addLines(sharedEdges, SHARED_COLOR);
    }

    private static void addLines(Collection<RouteEdge> edges, final Color3f color)
    {
        // The list is final so that the task below can read it.
        final List<Point[]> lines = new ArrayList<Point[]>();
        for (RouteEdge edge : edges)
        {
            // Edges of zero length are left out; if none is left, no task is sent.
            if (edge.getLength() > 0)
            {
                lines.add(new Point[] {edge.getSourcePoint(), edge.getTargetPoint()});
            }
        }
        if (lines.isEmpty())
        {
            return;
        }
        show(new VisualizationTask()
        {
            public void visualize(VisualizationInterface view)
            {
                view.addLines(lines.toArray(new Point[lines.size()][]), color, 0, 3);
            }
        });
    }

    private void showFireCompartments()
    {
        // Storeys that contain the same compartment give it once, since the set holds each
        // compartment once.
        Set<SFireCompartment> compartments = new TreeSet<SFireCompartment>();
        for (SBuildingStorey storey : storeys)
        {
            compartments.addAll(storey.getRelated(SContains.class, true, SFireCompartment.class));
        }
        // The compartments are gathered even with the box off; only sending the task depends on
        // the box.
        if (!fireCompartmentsCheckBox.isSelected() || compartments.isEmpty())
        {
            return;
        }
        ComponentVisualizationTask compartmentVisualization =
            new ComponentVisualizationTask(compartments, COMPARTMENT_COLOR);
        compartmentVisualization.setTransparency(0.7f);
        show(compartmentVisualization);
    }
}
