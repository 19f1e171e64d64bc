/*
 * Swing panel for picking a building storey, drawing its walls in 3D with the external wall ring
 * in red, and editing which walls are candidates for that ring. Choosing a storey queues an
 * UpdateVisualizer task and refreshes the read-only "rings closed" checkbox from
 * DegreeOfComplexityReportConstraint.ringsClosed. The Add, Remove and Reset buttons build a new
 * candidate set, pass it to setExternalWallsCandidate, then redraw and refresh the checkbox in
 * that order. UpdateVisualizer writes otherComponents and externalWalls, and
 * ShowOtherVisualization reuses them, so the show-others toggle has no visible effect until a
 * storey has been drawn.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.Constraint;
import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.redox.SelectionSet;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.util.SBuildingStoreyByElevationComparator;
import com.renlerex.sae.renlerex.ui.SEntityListCellRenderer;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.selectionplugin.SelectionPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.vecmath.Color3f;

/**
 * Tools panel for DegreeOfComplexityReport constraint.
 * Allows a user to include/exclude SWalls in automatically
 * calculated external wall ring.
 * @see DegreeOfComplexityReportConstraint
 */
public class DegreeOfComplexityReportToolsPanel extends ConstraintToolsPanel
{

  private static final long serialVersionUID = 1L;
  /**
   * The localized texts are created once by the static block, and jbInit copies their values into
   * the controls once, so the labels of an existing panel never change afterwards.
   */
  private static LocalizedString storeyComboBoxToolTip;
  private static LocalizedString closedCheckBoxLabel;
  private static LocalizedString closedCheckBoxToolTip;
  private static LocalizedString addButtonLabel;
  private static LocalizedString addButtonToolTip;
  private static LocalizedString removeButtonLabel;
  private static LocalizedString removeButtonToolTip;
  private static LocalizedString resetButtonLabel;
  private static LocalizedString resetButtonToolTip;
  private static LocalizedString showOtherCompsCheckBoxLabel;
  private static LocalizedString showOtherCompsCheckBoxToolTip;
  /**
   * Pure red. It is always applied with 0.0f as the third setColors argument, while other
   * components get 0.85f.
   */
  private static final Color3f RED = new Color3f(1.0f, 0.0f, 0.0f);

  /**
   * Every text gets an "en" value at construction, with a "fi" value added to it.
   */
  static
  {
    storeyComboBoxToolTip = new LocalizedString("en",
        "Select a floor");
    storeyComboBoxToolTip.addValue("fi", "Valitse kerros");

    closedCheckBoxLabel = new LocalizedString("en",
        "Rings are closed");
    closedCheckBoxLabel.addValue("fi", "Piirit on suljettu");

    closedCheckBoxToolTip = new LocalizedString("en",
        "Shows if all external walls rings in the selected floor are closed or not");
    closedCheckBoxToolTip.addValue("fi", "N\u00e4ytt\u00e4\u00e4 onko valitun kerroksen ulkosein\u00e4piirit suljettuja vai ei");

    addButtonLabel = new LocalizedString("en",
        "Add");
    addButtonLabel.addValue("fi", "Lis\u00e4\u00e4");

    addButtonToolTip = new LocalizedString("en",
        "Adds selected walls to be potential in external wall rings calculation of the selected floor");
    addButtonToolTip.addValue("fi", "Lis\u00e4\u00e4 valitut sein\u00e4t valitun kerroksen potentiaalisiksi ulkosein\u00e4piirien seiniksi");

    removeButtonLabel = new LocalizedString("en",
        "Remove");
    removeButtonLabel.addValue("fi", "Poista");

    removeButtonToolTip = new LocalizedString("en",
        "Removes selected walls from potentential walls in external wall rings calculation of the selected floor");
    removeButtonToolTip.addValue("fi", "Poistaa valitut sein\u00e4t valitun kerroksen potentiaalisista ulkosein\u00e4piirien seinist\u00e4");

    resetButtonLabel = new LocalizedString("en",
        "Reset");
    resetButtonLabel.addValue("fi", "Resetoi");

    resetButtonToolTip = new LocalizedString("en",
        "Resets all user added or removed walls and recalculates external wall rings of the selected floor");
    resetButtonToolTip.addValue("fi", "Resetoi kaikki k\u00e4ytt\u00e4j\u00e4n asettamat potentiaalisten ulkosein\u00e4piirien seinin poisot ja lis\u00e4ykset");

    showOtherCompsCheckBoxLabel = new LocalizedString("en",
        "Show other components");
    showOtherCompsCheckBoxLabel.addValue("fi", "N\u00e4yt\u00e4 muut komponentit");

    showOtherCompsCheckBoxToolTip = new LocalizedString("en",
        "If selected, other components than walls of the selected floor are shown transparent");
    showOtherCompsCheckBoxToolTip.addValue("fi", "Kun valituu, n\u00e4ytt\u00e4\u00e4 muut kuin valitun kerroksen sein\u00e4komponentit l\u00e4pin\u00e4kyvin\u00e4");
  };

  /**
   * Supplies the target model that addStoreys and UpdateVisualizer read, so it must be assigned
   * before jbInit runs.
   */
  Constraint constraint;
  JPanel jPanel1 = new JPanel();
  JComboBox storeyComboBox = new JComboBox();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  JCheckBox closedCheckBox = new JCheckBox();
  JButton addButton = new JButton();
  JButton removeButton = new JButton();
  JButton resetButton = new JButton();
  /**
   * Stays false while addStoreys fills the combo box. Adding the first item to an empty JComboBox
   * selects it and fires an action event, and this flag makes that event a no-op. As a result no
   * storey is drawn until the user picks one.
   */
  boolean isReady = false;
  JCheckBox showOtherComponentsCheckBox = new JCheckBox();
  /**
   * Every model entity except the walls of the last drawn storey; null until UpdateVisualizer has
   * run once.
   */
  SelectionSet otherComponents;
  /**
   * The external ring walls painted red by the last UpdateVisualizer run.
   */
  Vector externalWalls;

  /**
   * Constructor
   * @param cons Constraint which contains the answers for the panel
   */
  public DegreeOfComplexityReportToolsPanel(Constraint cons)
  {
    super();
    try
    {
      // Assigned before jbInit because addStoreys, which jbInit calls last, reads
      // constraint.getTargetModel().
      constraint = cons;
      jbInit();
    }
    catch (Exception e)
    {
      // The exception is only printed, so construction still returns a panel that may be partly
      // initialized.
      e.printStackTrace();
    }
  }

  public DegreeOfComplexityReportToolsPanel()
  {
    super();
    try
    {
      jbInit();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Initializes the UI components
   */
  private void jbInit() throws Exception
  {
    jPanel1.setLayout(gridBagLayout1);
    // Disabled because it only displays state; updateClosedRings is the only code that sets it.
    closedCheckBox.setEnabled(false);
    closedCheckBox.setToolTipText(closedCheckBoxToolTip.getValue());
    closedCheckBox.setText(closedCheckBoxLabel.getValue());
    addButton.setToolTipText(addButtonToolTip.getValue());
    addButton.setText(addButtonLabel.getValue());
    addButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        addButton_actionPerformed(e);
      }
    });
    removeButton.setToolTipText(removeButtonToolTip.getValue());
    removeButton.setText(removeButtonLabel.getValue());
    removeButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        removeButton_actionPerformed(e);
      }
    });
    resetButton.setToolTipText(resetButtonToolTip.getValue());
    resetButton.setText(resetButtonLabel.getValue());
    resetButton.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        resetButton_actionPerformed(e);
      }
    });
    storeyComboBox.setToolTipText(storeyComboBoxToolTip.getValue());
    storeyComboBox.setRenderer(new SEntityListCellRenderer());
    storeyComboBox.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        storeyComboBox_actionPerformed(e);
      }
    });
    showOtherComponentsCheckBox.setToolTipText(showOtherCompsCheckBoxToolTip.getValue());
    // Starts checked, so other components are first shown in gray with 0.85f rather than hidden.
    showOtherComponentsCheckBox.setSelected(true);
    showOtherComponentsCheckBox.setText(showOtherCompsCheckBoxLabel.getValue());
    showOtherComponentsCheckBox.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        showOtherComponentsCheckBox_actionPerformed(e);
      }
    });
    this.add(jPanel1, null);
    // Layout rows: the storey combo box spans four columns in row 0, the closed checkbox is in row
    // 1, the three buttons sit in row 2 with weight 0.25 each, and the show-others checkbox is in
    // row 3.
    jPanel1.add(storeyComboBox, new GridBagConstraints(0, 0, 4, 1, 1.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
    jPanel1.add(closedCheckBox, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));
    jPanel1.add(addButton, new GridBagConstraints(0, 2, 1, 1, 0.25, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));
    jPanel1.add(removeButton, new GridBagConstraints(1, 2, 1, 1, 0.25, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
    jPanel1.add(resetButton, new GridBagConstraints(2, 2, 1, 1, 0.25, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
    jPanel1.add(showOtherComponentsCheckBox, new GridBagConstraints(0, 3, 3, 1, 1.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));
    // Runs after the combo box listener is registered, which is why addStoreys needs the isReady
    // guard.
    addStoreys();
  }


  /**
   * Adds all the storeys in the target model to the combobox
   */
  private void addStoreys()
  {
    isReady = false;
    // The cast needs findAll to return an array whose runtime type is SBuildingStorey[].
    // SBuildingStoreyByElevationComparator then fixes the order in which storeys appear in the
    // combo box.
    SBuildingStorey[] storeys = (SBuildingStorey[])
        constraint.getTargetModel().findAll(SBuildingStorey.class);
    Arrays.sort(storeys, new SBuildingStoreyByElevationComparator());
    for (int i = 0; i < storeys.length; i++)
    {
      storeyComboBox.addItem(storeys[i]);
    }
    isReady = true;
  }


  /**
   * The selection of a storey has changed.
   */
  void storeyComboBox_actionPerformed(ActionEvent e)
  {
    // Ignores the selection events that addStoreys fires while it fills the box.
    if (!isReady)
    {
      return;
    }
    SBuildingStorey sto = (SBuildingStorey) storeyComboBox.getSelectedItem();
    // The draw task is queued before the checkbox update; both read the ring state of the same
    // storey.
    updateVRGeometry(sto);
    updateClosedRings(sto);
  }


  /**
   * Updates closeCheckBox whether the rings are found closed
   */
  private void updateClosedRings(SBuildingStorey sto)
  {
    if (DegreeOfComplexityReportConstraint.ringsClosed(sto))
    {
      closedCheckBox.setSelected(true);
    }
    else
    {
      closedCheckBox.setSelected(false);
    }
  }


  /**
   * Returns the currently selected walls
   */
  private SWall[] getSelectedComps()
  {
    // Keeps only the SWall entries of the global selection and drops everything else. If no wall
    // is selected, it returns an empty array, which makes Add and Remove leave the wall set as it
    // was.
    ArrayList wallList = new ArrayList();
    Set selection = SelectionPlugin.getInstance().getSelection();
    Iterator iter = selection.iterator();
    while (iter.hasNext())
    {
      Object selected = iter.next();
      if (selected instanceof SWall)
      {
        wallList.add(selected);
      }
    }
    return (SWall[]) wallList.toArray(new SWall[wallList.size()]);
  }


  /**
   * Reapplies the visibility and transparency of other components
   */
  private class ShowOtherVisualization extends VisualizationTask
  {
    /**
     * Repaints from the cached otherComponents and externalWalls instead of recomputing them, so
     * it reflects the storey and ring from the last UpdateVisualizer run.
     */
    public void visualize(VisualizationInterface v)
    {
      if (otherComponents == null)
      {
        return;
      }
      // Highlights are cleared before the colors are reapplied, as UpdateVisualizer also does.
      v.resetHighlighted();
      if (showOtherComponentsCheckBox.isSelected())
      {
        v.setVisible(otherComponents, true);
        v.setColors(otherComponents, new Color3f(new Color(100, 100, 100)), 0.85f);
      }
      else
      {
        v.setVisible(otherComponents, false);
      }
      // External walls are colored last so that red wins over anything set above.
      v.setColors(externalWalls, RED, 0.0f);
    }
  }


  /**
   * Changes the opaqueness of other components
   */
  void showOtherComponentsCheckBox_actionPerformed(ActionEvent e)
  {
    // Only repaints; neither the storey nor the ring is recalculated.
    VisualizationPlugin.getInstance().getVisualizer().visualize(showOtherVisualization);
  }


  /**
   * Updates the 3D visualization for the given storey.
   * @param sto the storey to update the visualization for
   */
  private void updateVRGeometry(SBuildingStorey sto)
  {
    // visualize(VisualizationInterface) has no storey parameter, so the storey is passed through a
    // field of the single shared task instance, and that field is cleared after each run.
    this.updateVisualizer.storey = sto;
    VisualizationPlugin.getInstance().getVisualizer().visualize(updateVisualizer);
  }

  /**
   * These two task objects are created once and reused for every redraw.
   */
  private UpdateVisualizer updateVisualizer = new UpdateVisualizer();
  private ShowOtherVisualization showOtherVisualization = new ShowOtherVisualization();

  /**
   * Shows the walls of the storey and highlights its external walls
   */
  private class UpdateVisualizer extends VisualizationTask
  {
    private SBuildingStorey storey = null;

    public void visualize(VisualizationInterface v)
    {
      // This local shadows the panel field and is published to it on the next lines for
      // ShowOtherVisualization.
      SelectionSet otherComponents = new SelectionSet();
      otherComponents.addAll(constraint.getTargetModel().getEntities(SEntity.class));
      // The walls that the storey contains through SContains relations. Only these are kept out of
      // otherComponents.
      Set currentStoreyWalls = storey.getRelated(SContains.class, true, SWall.class);
      otherComponents.removeAll(currentStoreyWalls);
      DegreeOfComplexityReportToolsPanel.this.otherComponents = otherComponents;

      v.resetHighlighted();
      if (showOtherComponentsCheckBox.isSelected())
      {
        v.setVisible(otherComponents, true);
        v.setColors(otherComponents, new Color3f(new Color(100, 100, 100)), 0.85f);
      }
      else
      {
        v.setVisible(otherComponents, false);
      }
      // The current storey's walls are made visible after the others may have been hidden.
      v.setVisible(currentStoreyWalls, true);
      // Recomputed on each draw, so it reflects the candidate set most recently passed to
      // setExternalWallsCandidate.
      externalWalls = DegreeOfComplexityReportConstraint.allExternalWalls(storey);
      v.setColors(externalWalls, RED, 0.0f);

      // release the storey reference
      this.storey = null;
    }
  }


  /**
   * Returns the walls contained in the given storey
   */
  private Set externalWallsOfStorey(SBuildingStorey sto)
  {
    // Returns every wall contained in the storey, not just external ones; resetButton relies on
    // this.
    Set wallList = sto.getRelated(SContains.class, true, SWall.class);
    return wallList;
  }


  /**
   * Adds the selected walls to the external wall candidates of the selected storey
   */
  void addButton_actionPerformed(ActionEvent e)
  {
    SBuildingStorey sto = (SBuildingStorey) storeyComboBox.getSelectedItem();
    // Starts from the computed ring walls, not from any earlier candidate set. For example, with
    // ring {A,B} and selection {B, C, a slab}, the slab is filtered out, B is not added twice, and
    // the new candidates are {A,B,C}.
    Vector listOfOldWalls = DegreeOfComplexityReportConstraint.allExternalWalls(sto);
    SWall[] selected = getSelectedComps();
    for (int i = 0; i < selected.length; i++)
    {
      if (!listOfOldWalls.contains(selected[i]))
      {
        listOfOldWalls.add(selected[i]);
      }
    }
    // Copied into a HashSet before it is handed over, so the Vector's order is not kept.
    HashSet potentialWalls = new HashSet(listOfOldWalls);
    DegreeOfComplexityReportConstraint.setExternalWallsCandidate(sto, potentialWalls);
    // The candidates are set before the redraw so that UpdateVisualizer and ringsClosed both see
    // the new set.
    updateVRGeometry(sto);
    updateClosedRings(sto);
  }



  /**
   * Removes the selected walls from the external wall candidates of the selected storey
   */
  void removeButton_actionPerformed(ActionEvent e)
  {
    SBuildingStorey sto = (SBuildingStorey) storeyComboBox.getSelectedItem();
    Vector listOfOldWalls = DegreeOfComplexityReportConstraint.allExternalWalls(sto);
    SWall[] selected = getSelectedComps();
    for (int i = 0; i < selected.length; i++)
    {
      // Walls that are not in the ring are skipped. For example, ring {A,B,C} with selection {B,D}
      // gives candidates {A,C}.
      if (listOfOldWalls.contains(selected[i]))
      {
        listOfOldWalls.remove(selected[i]);
      }
    }
    HashSet potentialWalls = new HashSet(listOfOldWalls);
    DegreeOfComplexityReportConstraint.setExternalWallsCandidate(sto, potentialWalls);
    updateVRGeometry(sto);
    updateClosedRings(sto);
  }


  /**
   * Resets the external wall candidates to all walls of the selected storey
   */
  void resetButton_actionPerformed(ActionEvent e)
  {
    SBuildingStorey sto = (SBuildingStorey) storeyComboBox.getSelectedItem();
    // Reset makes every wall contained in the storey a candidate, discarding all earlier Add and
    // Remove edits for it.
    Set wallList = externalWallsOfStorey(sto);
    DegreeOfComplexityReportConstraint.setExternalWallsCandidate(sto, wallList);
    updateVRGeometry(sto);
    updateClosedRings(sto);
  }
}
