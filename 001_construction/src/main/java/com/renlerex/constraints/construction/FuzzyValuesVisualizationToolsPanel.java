/*
 * Builds a Swing panel whose combo boxes and sliders choose which entities of a constraint's
 * target model to colour, then turns each entity's list of fuzzy grades into a highlight hue.
 * Pressing Visualize hands the inner task to the visualization plugin. That task greys out every
 * model entity, gathers the entities involved in the chosen category or issue, and colours each of
 * them. The hue comes from steps that all depend on the selected category: getColorCount picks the
 * grade-list length, getHueValues spreads anchor hues from blue towards red over that many slots,
 * and calculateNormalizingFactors scales grades by their per-slot maximum before
 * calculateCrispHueValue interpolates between neighbouring anchors. Saturation and brightness come
 * from sliders, and the normalizing factors live in a field that is refilled on every run.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.ConstraintToolsPanel;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.redox.Category;
import com.renlerex.sae.redox.Issue;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.vecmath.Color3f;

/**
 * Tools panel for visualizing the fuzzy grades of entities as highlight colours.
 */
public class FuzzyValuesVisualizationToolsPanel extends ConstraintToolsPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Initial slider positions in percent; every reader of a slider divides its value by 100 to
	 * get a 0..1 fraction.
	 */
	final private static int SATURATION = 90;
	final private static int BRIGHTNESS = 40;
	final private static int TRANSPARENCY = 90;
	/**
	 * Index of the "all components in the selected category" entry in componentBox; the other
	 * entry, index 1, narrows the selection to one issue.
	 */
	final private static int COMPONENTS_IN_CATEGORY = 0;
	/**
	 * Index of the first involved entity when getColorCount reads grade lists.
	 */
	final private static int FIRST = 0;
	/**
	 * Anchor hues in degrees on the colour wheel; calculateCrispHueValue divides its result by 360
	 * because Color.getHSBColor takes hue as a fraction.
	 */
	final private static double BLUE = 240;
	final private static double PURPLE_BLUE = 300;
	final private static double PURPLE = 315;
	final private static double PURPLE_RED = 330;
	final private static double RED = 360;
	/**
	 * Grades and maxima at or below this are treated as zero, which skips empty slots and avoids
	 * dividing by a near-zero maximum.
	 */
	final private static double SMALL_DOUBLE = 0.000001;

	GridBagLayout gridBagLayout = new GridBagLayout();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	GridBagLayout gridBagLayout4 = new GridBagLayout();
	GridBagLayout gridBagLayout5 = new GridBagLayout();
	GridBagLayout gridBagLayout6 = new GridBagLayout();
	BorderLayout borderLayout = new BorderLayout();
	JScrollPane toolsScrollPanel = new JScrollPane();
	JPanel categoryPanel = new JPanel();
	JPanel componentPanel = new JPanel();
	JPanel issuePanel = new JPanel();
	JPanel toolsPanel = new JPanel();
	JPanel buttons = new JPanel();
	JPanel buttonPanel = new JPanel();
	JPanel optionsPanel = new JPanel();
	JPanel saturationPanel = new JPanel();
	JPanel transparencyPanel = new JPanel();
	JPanel brightnessPanel = new JPanel();
	JLabel saturationLabel = new JLabel();
	JLabel brightnessLabel = new JLabel();
	JLabel transparencyLabel = new JLabel();
	JLabel componentLabel = new JLabel();
	JLabel categoryLabel = new JLabel();
	JLabel issueLabel = new JLabel();
	JComboBox componentBox = new JComboBox();
	JComboBox categoryBox = new JComboBox();
	JComboBox issueBox = new JComboBox();
	JSlider transparencySlider = new JSlider();
	JSlider brightnessSlider = new JSlider();
	JSlider saturationSlider = new JSlider();
	JEditorPane componentDescriptionArea = new JEditorPane();
	JEditorPane categoryDescriptionArea = new JEditorPane();
	JEditorPane brightnessDescriptionArea = new JEditorPane();
	JEditorPane saturationDescriptionArea = new JEditorPane();
	JEditorPane transparencyDescriptionArea = new JEditorPane();
	JEditorPane issueDescriptionArea = new JEditorPane();
	JButton visualizeButton = new JButton();
	/**
	 * Supplies the categories listed in categoryBox and the target model whose entities are greyed
	 * out.
	 */
	DefaultConstraint constraint = null;
	/**
	 * Keyed by entity unique id; each value is an ArrayList of Double grades, one per colour slot,
	 * read by index in the hue code.
	 */
	HashMap gradesForEntities = null;
	/**
	 * Only passed on to the colour legend panel built in jbInit.
	 */
	LocalizedString[] colorNames = null;
	/**
	 * Filled by calculateNormalizingFactors and read directly by calculateCrispHueValue, so the
	 * two must run in that order for the same selection.
	 */
	Vector factors = new Vector(); 

	/**
	 * English defaults for every label; the static block below adds Finnish values to these same
	 * objects.
	 */
	private static LocalizedString componentText = new LocalizedString("en", "Visualize:");
	private static LocalizedString componentsInCategory = new LocalizedString("en",
			"All components in the selected category");
	private static LocalizedString componentsInIssue = new LocalizedString("en",
			"All components in the selected issue");
	private static LocalizedString componentDescription = new LocalizedString("en",
			"Select which components should be visualized");
	private static LocalizedString categoryText = new LocalizedString("en", "Category.");
	private static LocalizedString categoryDescription =
			new LocalizedString("en", "Select which category should be visualized");
	private static LocalizedString issueText = new LocalizedString("en", "Issue:");
	private static LocalizedString issueDescription = new LocalizedString("en",
			"Select which issue should be visualized");
	private static LocalizedString saturationText = new LocalizedString("en", "Saturation:");
	private static LocalizedString saturationDescription = new LocalizedString("en",
			"Adjust saturation of the highlighted components");
	private static LocalizedString brightnessText = new LocalizedString("en", "Brightness:");
	private static LocalizedString brightnessDescription =
			new LocalizedString("en", "Adjust brightness of the highlighted components");
	private static LocalizedString transparencyText = new LocalizedString("en", "Transparency:");
	private static LocalizedString transparencyDescription =
			new LocalizedString("en", "Adjust transparency of the non-highlighted components");
	private static LocalizedString visualizeText = new LocalizedString("en", "Visualize");
	private static LocalizedString visualizeTooltip =
			new LocalizedString("en", "Visualize selected components");
	
	/**
	 * Runs once when the class loads, so every panel instance shares these two-language strings.
	 */
	static
    {
		componentText.addValue("fi", "Havainnollista");
        componentsInCategory.addValue("fi",
                "Kaikki komponentit valitussa ilmoituskategoriassa");
        componentsInIssue.addValue("fi",
                "Kaikki komponentit valitussa ilmoituksessa");
        componentDescription.addValue("fi",
                "Valitse mitkä komponentit havainnollistetaan");
        categoryText.addValue("fi", "Ilmoituskategoria");
        categoryDescription.addValue("fi",
			"Valitse mikä kategoria havainnollistetaan");
        issueText.addValue("fi", "Ilmoitus");
        issueDescription.addValue("fi",
			"Valitse mikä ilmoitus havainnollistetaan");
        saturationText.addValue("fi", "Värikylläisyys:");
        saturationDescription.addValue("fi",
                "Säädä havainnollistettujen komponenttien värikylläisyyttä");
        brightnessText.addValue("fi", "Kirkkaus:");
        brightnessDescription.addValue("fi",
                "Säädä havainnollistettujen komponenttien kirkkautta");
        transparencyText.addValue("fi", "Läpinäkyvyys");
        transparencyDescription.addValue("fi",
                "Säädä havainnolistamattomien komponenttien läpinäkyvyyttä");
        visualizeText.addValue("fi", "Havainnollista");
        visualizeTooltip.addValue("fi", "Havainnollista valitut komponentit");
    }

	/**
	 * The constructor inits the tools according to the given constraint.
	 * 
	 * @param newConstraint Constraint for the tool.
	 * @param gradesForEntities Contains all entities and the grades they have been given in different issues.
	 * @param colorNames Names of the used colors. 
	 */
	public FuzzyValuesVisualizationToolsPanel(DefaultConstraint newConstraint, HashMap gradesForEntities, LocalizedString[] colorNames) {
		// These fields must be set before jbInit, which reads the constraint's categories and
		// passes colorNames to the legend.
		constraint = newConstraint;
		this.gradesForEntities = gradesForEntities;
		this.colorNames = colorNames;

		// Any exception while building the widgets is printed and not rethrown, so the panel can
		// be left partly built; an empty category list is one such case.
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Linear search by exact name: the first match wins, and null means no category has that name,
	 * which visualize and updateIssuePanel treat as nothing selected.
	 */
	private Category getCategory(String name) {
		for (Iterator i = constraint.getCategories().iterator(); i.hasNext(); ) {
			Category category = (Category)i.next();
			if (category.getName().equals(name)) {
				return category;
			}
		}
		return null;
	}
	
	/**
	 * Same first-match search as getCategory, limited to the issues of the given category; null
	 * when no issue has that name.
	 */
	private Issue getIssue(String name, Category category) {
		for (Iterator i = category.getIssues().iterator(); i.hasNext(); ) {
			Issue issue = (Issue)i.next();
			if (issue.getName().equals(name)) {
				return issue;
			}
		}
		return null;
	}

	/**
	 * Keeps the issue combo in step with the other two: it is refilled with the selected
	 * category's issue names and enabled only in single-issue mode. When no category matches the
	 * selected name, nothing changes.
	 */
	private void updateIssuePanel() {
		Category selectedCategory = getCategory((String)categoryBox.getSelectedItem());
		if (selectedCategory != null) {
			// Clearing first stops names from a previously selected category lingering; with an
			// empty model, the first added name becomes the selection.
			issueBox.removeAllItems();
			for (Iterator i = selectedCategory.getIssues().iterator(); i.hasNext(); ) {
				Issue issue = (Issue)i.next();
				issueBox.addItem(issue.getName());
			}
	
			// Index 0 shows every component in the category, so the issue choice would have no
			// effect and is greyed out.
			if (componentBox.getSelectedIndex() == 0) {
				issueLabel.setEnabled(false);
				issueBox.setEnabled(false);
				issueDescriptionArea.setEnabled(false);
			} else {
				issueLabel.setEnabled(true);
				issueBox.setEnabled(true);
				issueDescriptionArea.setEnabled(true);
			}
		}
	}
	
	/**
	 * Both combo listeners route to updateIssuePanel, so switching mode or category rebuilds the
	 * issue list.
	 */
	void componentBox_actionPerformed(ActionEvent e) {
		updateIssuePanel();
	}

	void categoryBox_actionPerformed(ActionEvent e) {
		updateIssuePanel();
	}
	
	/**
	 * A single task instance serves every Visualize press; it reads the widgets' state at the
	 * moment visualize runs.
	 */
	private FuzzyVisualization fuzzyVisualization = new FuzzyVisualization();
	
	// Visualize the components
	private class FuzzyVisualization extends VisualizationTask
	{
		/**
		 * Paints in two passes: every model entity gets a grey at the slider's transparency, then
		 * each selected entity is recoloured with its fuzzy hue.
		 */
		@Override
		public void visualize(VisualizationInterface v)
		{
			// Without a matching category the method returns before touching the view, so earlier
			// colouring stays as it was.
			Category category = getCategory((String)categoryBox.getSelectedItem());
			if (category == null) {
				return;
			}
			
			// Clears highlighting left from an earlier run before new colours are applied.
			v.resetHighlighted();
			
			// Grey out all
			ArrayList allEntities = new ArrayList();
			// Collects every entity of the model, not just the selected ones, so anything outside
			// the selection is muted by the grey pass.
			for (Enumeration enu = constraint.getTargetModel().getEntities(); enu.hasMoreElements(); ) {
				allEntities.add(enu.nextElement());
			}
			
			// The default slider value 90 gives 0.9, the transparency used only for this grey
			// layer.
			float transparency = transparencySlider.getValue() / (float)100;
			v.setColors(allEntities, new Color3f(new Color(100, 100, 100)), transparency);
			
			// Find out all relevant entities
			HashSet entities = new HashSet();
			// The set keeps each entity once even when it takes part in several issues of the
			// category, so it is coloured once.
			if (componentBox.getSelectedIndex() == COMPONENTS_IN_CATEGORY) {
				for (Iterator i = category.getIssues().iterator(); i.hasNext(); ) {
					Issue issue = (Issue)i.next();
					for (Iterator j = issue.getInvolvedEntities().iterator(); j.hasNext(); ) {
						SEntity entity = (SEntity)j.next();	
						if (!entities.contains(entity)) {
							entities.add(entity);
						}
					}
				}
			} else {
				// In single-issue mode an issue name that matches nothing leaves the set empty, so
				// only the grey pass shows.
				Issue issue = getIssue((String)issueBox.getSelectedItem(), category);
				if (issue != null) {
					for (Iterator i = issue.getInvolvedEntities().iterator(); i.hasNext(); ) {
						SEntity entity = (SEntity)i.next();
						if (!entities.contains(entity)) {
							entities.add(entity);
						}
					}
				}
			}
			
			// Calculate normalizing factors
			Vector normalizingFactors = calculateNormalizingFactors(entities);
			
			// Highlight entities
			for (Iterator i = entities.iterator(); i.hasNext(); ) {
				SEntity entity = (SEntity)i.next();
				// An entity with no grade list passes null, which gives the default purple hue of
				// 315 degrees.
				float hue = calculateCrispHueValue((ArrayList)gradesForEntities.get(entity.getUniqueId()), normalizingFactors);
				float saturation = getSaturation();
				float brightness = getBrightness();
				// Example: hue 0.75 (270 degrees) with the default sliders 90 and 40 gives a
				// violet at 0.9 saturation and 0.4 brightness.
				Color highLightColor = Color.getHSBColor(hue, saturation, brightness);
				Color3f col = new Color3f(highLightColor);
				// Passes 0 rather than the slider value; the transparency slider applies only to
				// the grey pass above.
				v.setColor(entity, col, 0);
			}
		}
		
	}

	// When Visualize-button is pressed call visualization task .visualize()
	void visualizeButton_actionPerformed(ActionEvent e) {
		// Hands the shared task to the visualization plugin's visualizer; the panel itself does no
		// drawing.
		VisualizationPlugin.getInstance().getVisualizer().visualize(fuzzyVisualization);
	}

	void resetButton_actionPerformed(ActionEvent e) {
	}

	// When the slider is adjusted, update user interface
	void saturationSlider_stateChanged(ChangeEvent e) {
		// Acts only after the user releases the knob, so dragging does not refresh the UI on every
		// step; the slider value itself is read only when a visualization runs.
		JSlider source = (JSlider)e.getSource();
		if (!source.getValueIsAdjusting()) {
			updateUI();
		}		
	}

	// When the slider is adjusted, update user interface
	void brightnessSlider_stateChanged(ChangeEvent e) {
		JSlider source = (JSlider)e.getSource();
		if (!source.getValueIsAdjusting()) {
			updateUI();
		}
	}

	// Calculate the normalizing factors (multiplication factors needed to given grade to same scale)
	private Vector calculateNormalizingFactors(Collection entities) {
		// Returns the shared factors field, so an earlier result changes with every call. Entities
		// without a grade list are skipped; grade lists must be no longer than colorCount.
		int colorCount = getColorCount();
		// Number of grades per entity should be all same, but let's do it this way anyway
		double[] maxGrades = new double[colorCount];
		// The Vector is emptied first because the add(i, ...) calls below insert at positions 0 to
		// colorCount-1 and need it to grow from empty.
		factors.clear();
		
		// Both branches find the largest grade per slot across the given entities and skip the
		// middle slot, which keeps a maximum of 0 and therefore a factor of 0. Only the middle
		// index differs: colorCount/2 for even counts, (colorCount-1)/2 for odd ones, so both four
		// and five slots skip slot 2. A colorCount of -1 from getColorCount makes the array
		// allocation above throw.
		if (colorCount % 2 == 0) {
			//
			// Even number of different interpretations, usually 4
			// Note that the middle index (middle index + 1) is not in use
			//
			int middleCount = (colorCount / 2);
			for (Iterator i = entities.iterator(); i.hasNext(); ) {
				SEntity entity = (SEntity)i.next();
				ArrayList vizGrades = (ArrayList)gradesForEntities.get(entity.getUniqueId());
				// The null check in the loop condition skips entities with no grade list; maxima
				// start at 0, so negative grades never raise them.
				for (int j = 0; vizGrades != null && j < vizGrades.size(); j++) {
					// Note that the middle index (middle index + 1) is not in use
					if (j != middleCount && ((Double)vizGrades.get(j)).doubleValue() > maxGrades[j]) {
						maxGrades[j] = ((Double)vizGrades.get(j)).doubleValue();
					}
				}
			}
		} else {
			//
			// Odd number of different interpretations, usually 5
			//
			int middleCount = ((colorCount - 1) / 2);
			for (Iterator i = entities.iterator(); i.hasNext(); ) {
				SEntity entity = (SEntity)i.next();
				ArrayList vizGrades = (ArrayList)gradesForEntities.get(entity.getUniqueId());
				for (int j = 0; vizGrades != null && j < vizGrades.size(); j++) {
					if (j != middleCount && ((Double)vizGrades.get(j)).doubleValue() > maxGrades[j]) {
						maxGrades[j] = ((Double)vizGrades.get(j)).doubleValue();
					}
				}
			}
		}
			
		// Set calculated values to Vector factors
		for (int i = 0; i < colorCount; ++i) {
			// Example: a slot maximum of 0.5 gives a factor of 2.0, so the entity holding that
			// grade scales to exactly 1. An all-zero slot gets 0 instead of a division by zero.
			if (maxGrades[i] > SMALL_DOUBLE) {
				factors.add(i, new Double(1/maxGrades[i]));
			} else {
				factors.add(i, new Double(0.0));
			}
		}
		return factors;
	}

	// Calculate the final hue value (crisp value) from given viz grades multiplied by correct normalizing factora
	private float calculateCrispHueValue(ArrayList grades, Vector normalizingFactors) {
		// Purple is the result whenever grades or hues are missing, or when no grade read below is
		// above SMALL_DOUBLE.
		double hueValue = PURPLE; // Default value for everything
		double[] hues = getHueValues();
		// hues is null when getColorCount gives 2 or fewer, so short grade lists also fall back to
		// purple. Grades are read by index up to colorCount-1, so each list must hold at least
		// that many entries.
		if (grades != null && hues != null) { 
			int colorCount = getColorCount(); 
	
			// Slots up to the middle are scanned left to right, and only the first positive one
			// sets the hue. Each positive slot above the middle overwrites it, so the highest
			// positive right-hand slot wins and also replaces any left-hand result.
			if (colorCount % 2 == 0) {
				//
				// Even amount of different interpretations (usually 4)
				// ___________________
				// |  |  |  |  |  |  |
				// |  |  * *|  |  |  |
				// |__|__|__|__|__|__|
				//
				int middleCount = (colorCount / 2);
				// Set by the first positive left-hand or middle grade so later left-hand slots are
				// ignored; the right-hand branches do not check it.
				boolean colorDefined = false;
	
				// Loop through all grades
				for (int i = 0; i < colorCount; ++i) {
	
					// Left side (or middle)
					if (i <= middleCount && colorDefined == false) {
						if (i < middleCount) { // Left side
							if (((Double)grades.get(i)).doubleValue() > SMALL_DOUBLE) {
								// Moves from hues[i+1] back towards hues[i] by the scaled grade: a
								// scaled grade of 1 lands on hues[i], and a small one stays near
								// hues[i+1]. Example with anchors 240 and 270 and scaled grade
								// 0.5: 270 - 0.5 * 30 = 255.
								hueValue = hues[i + 1] - (((Double)factors.get(i)).doubleValue() * ((Double)grades.get(i)).doubleValue()) * (hues[i + 1] - hues[i]);
								colorDefined = true;
							}
						} else if (i == middleCount && colorDefined == false) { // Middle
							if (((Double)grades.get(i)).doubleValue() > SMALL_DOUBLE) {
								// factors holds 0 for the middle slot because
								// calculateNormalizingFactors skips it, so this evaluates to
								// PURPLE, 315.
								hueValue = PURPLE + (((Double)factors.get(i)).doubleValue() * ((Double)grades.get(i)).doubleValue()) * (PURPLE - hues[i]);
								colorDefined = true;
							}
						}
					} else if (i > middleCount) { // Right side
						// Leftmost in right side
						if (i == middleCount + 1) {
						if (((Double)grades.get(i)).doubleValue() > SMALL_DOUBLE) {
							// Starts at PURPLE and moves towards hues[i] by the scaled grade; with
							// four slots hues[3] is also 315, so the result stays 315.
							hueValue = PURPLE + (((Double)factors.get(i)).doubleValue() * ((Double)grades.get(i)).doubleValue() * (hues[i] - PURPLE));
						}
					} else if (i > middleCount + 1) { // Other right side
						if (((Double)grades.get(i)).doubleValue() > SMALL_DOUBLE) {
							// Interpolates from the previous anchor towards hues[i]. Example with
							// six slots, hues[4] = 345, hues[5] = 315 and scaled grade 0.5: 345 +
							// 0.5 * (315 - 345) = 330.
							hueValue = hues[i - 1] + (((Double)factors.get(i)).doubleValue() * ((Double)grades.get(i)).doubleValue()) * (hues[i] - hues[i - 1]);
						}
					}
				}
			}
		} else {
			//
			// Odd amount of different interpretations (usually 5)
			// ________________________
			// |  |  |  |  |  |  |  |  |
			// |  |  *(*)(*)|  |  |  |  |
			// |__|__|__|__|__|__|__|__|
			//
			int middleCount = ((colorCount - 1) / 2);
			// In the odd case the middle slot is never read, so only the slots on either side
			// decide the hue.
			boolean colorDefined = false;
			for (int i = 0; i < colorCount; ++i) {
				if (i < middleCount) { // Left side
					
					if (colorDefined == false) {
						if (((Double)grades.get(i)).doubleValue() > SMALL_DOUBLE) {
							// Example with five slots, hues [240, 270, 315, 345, 360], factor 2.0
							// and grade 0.5 in slot 1: 315 - 1.0 * 45 = 270.
							hueValue = hues[i + 1] - (((Double)factors.get(i)).doubleValue() * ((Double)grades.get(i)).doubleValue() * (hues[i + 1] - hues[i]));
							colorDefined = true;
						}
					}
				} else if (i > middleCount) { // Right side
					// Each positive right-hand grade overwrites the hue, so the highest such slot
					// wins; a scaled grade of 1 in slot 4 of five gives 345 + 15 = 360.
					if (((Double)grades.get(i)).doubleValue() > SMALL_DOUBLE) {
						hueValue = hues[i - 1] + (((Double)factors.get(i)).doubleValue() * ((Double)grades.get(i)).doubleValue() * (hues[i] - hues[i - 1]));
					}
				}
			}
		}
		}
		
		// Degrees become the 0..1 fraction HSB expects; 360 gives 1.0, which Color.getHSBColor
		// treats like 0 because it uses only the fractional part of the hue.
		return (float)(hueValue / 360);
	}

	// Get the amount of different used colors (different interpretations)
	private int getColorCount() {
		// Stays -1 when no involved entity in the selected category has a grade list. The category
		// lookup is used without a null check, so a selected name that matches no category makes
		// the loop throw.
		int count = -1;
		Category category = getCategory((String)categoryBox.getSelectedItem());
		// Issues are scanned in order, and each one with graded entities resets count, so later
		// issues override values found in earlier ones.
		for (Iterator i = category.getIssues().iterator(); i.hasNext(); ) {
			Issue issue = (Issue)i.next();
			ArrayList entities = new ArrayList(issue.getInvolvedEntities());
			// Within one issue the shortest grade list among its entities is kept; the count == -1
			// test lets the first non-null list set the value when the first entity has none.
			if (entities.size() > 1) {
				ArrayList firstGrades = (ArrayList)gradesForEntities.get(((SEntity)entities.get(FIRST)).getUniqueId());
				if (firstGrades != null) {
					count = firstGrades.size();
				}
				for (int j = 1; j < entities.size(); ++j) {
					ArrayList grades = (ArrayList)gradesForEntities.get(((SEntity)entities.get(j)).getUniqueId());
					if (grades != null) {
						if (grades.size() < count || count == -1) {
							count = grades.size();
						}
					}
				}
			} else if (entities.size() == 1) { // Just a lonely entity
				// A single-entity issue takes that entity's list length directly.
				ArrayList grades = (ArrayList)gradesForEntities.get(((SEntity)entities.get(FIRST)).getUniqueId());
				if (grades != null) {
					count = grades.size();
				}
			}
		}
		return count;
	}

	// Basic colors start from blue (240) towards red (360)
	// evenly distributed among all different interpretations. Between blue and red comes purple (300)
	// and left from red comes PURPLE_RED (330) in case there's five different interpretations (usually)
	// In the case of four different interpretations PURPLE (315) fully covers the middle index (with PURPLE_RED).
	public double[] getHueValues() {
		// Returns null for two or fewer slots, which leaves calculateCrispHueValue on its purple
		// default.
		int colorCount = getColorCount();
		if (colorCount > 2) {
			double[] hues = new double[colorCount];
	
			if (colorCount % 2 == 0) {
				//
				// Even amount of different interpretations (usually 4)
				// ___________________
				// |  |  |  |  |  |  |
				// |  |  * *|  |  |  |
				// |__|__|__|__|__|__|
				//
				int middleCount = (colorCount / 2);
				// Fixed anchors come first, and the loops below fill the slots between them.
				hues[0] = BLUE; // First index fixed in blue
				hues[middleCount] = PURPLE_BLUE; // Left from the middle
				hues[middleCount + 1] = PURPLE_RED; // Right from the middle
				// With four slots middleCount is 2, so hues[3] is first set to PURPLE_RED and then
				// replaced by PURPLE, and hues[1] keeps 0.0 because both fill loops need more than
				// four slots.
				hues[colorCount - 1] = PURPLE; // Last index fixed in purple
				
				// Add blue colors if necessary
				if (colorCount > 4) {
					// Six slots: the integer division gives (6-4)/2 + 1 = 2, so the increment is
					// 30, filling hues[1] = 270 and hues[2] = 300.
					double blueIncrement = ((PURPLE_BLUE - BLUE) / ((((colorCount - 4) / 2) + 1)));
					for (int i = 1; i < middleCount; ++i) {
						hues[i] = BLUE + (i * blueIncrement); // Increase value with equal amount
					}
				}
				
				// Add red colors if necessary
				if (colorCount > 4) {
					// Counts down from RED by one decrement per step past the middle, overwriting
					// the PURPLE_RED at middleCount+1. Six slots: decrement 15, hues[4] = 345,
					// giving [240, 270, 300, 300, 345, 315].
					double redDecrement = ((RED - PURPLE_RED) / (((colorCount - 4) / 2) + 1));
					for (int i = middleCount + 1; i < (colorCount - 1); ++i) {
						hues[i] = RED - ((i - middleCount) * redDecrement);
					}
				}	
			} else {
				//
				// Odd amount of different interpretations (usually 5)
				// ________________________
				// |  |  |  |  |  |  |  |  |
				// |  |  *(*)(*)|  |  |  |  |
				// |__|__|__|__|__|__|__|__|
				//
				int middleCount = ((colorCount - 1) / 2);
				// Five slots: middleCount 2 puts the anchors 240, 315 and 360 at slots 0, 2 and 4.
				hues[0] = BLUE; // First index fixed in blue
				hues[middleCount] = PURPLE; // Middle fixed in purple
				hues[colorCount - 1] = RED; // Last fixed in red
	
				// Add blue colors if necessary
				if (colorCount > 3) {
					// Five slots: (5-3)/2 + 1 = 2, so the increment is 30 and hues[1] = 270.
					double blueIncrement = ((PURPLE_BLUE - BLUE) / (((colorCount - 3) / 2) + 1));
					for (int i = 1; i < middleCount; ++i) {
						hues[i] = BLUE + (i * blueIncrement); // Increase value with equal amount
					}
				}
				
				// Add red colors if necessary
				if (colorCount > 3) {
					// Five slots: decrement 30/2 = 15 and hues[3] = 360 - 15 = 345, completing
					// [240, 270, 315, 345, 360]. With three slots both loops are skipped, leaving
					// [240, 315, 360].
					double redDecrement = ((RED - PURPLE_RED) / (((colorCount - 3) / 2) + 1));
					for (int i = middleCount + 1; i < (colorCount - 1); ++i) {
						hues[i] = RED - ((i - middleCount) * redDecrement);
					}
				}
			}
	
			return hues;
		} else {
			return null;
		}
	}

	// Return user defined saturation
	public float getSaturation() {
		// A JSlider made with the no-argument constructor ranges 0..100, so this yields the 0..1
		// fraction Color.getHSBColor expects.
		return (float)saturationSlider.getValue() / 100;
	}

	// Return user defined brightness
	public float getBrightness() {
		return (float)brightnessSlider.getValue() / 100;
	}

	// Initialize the tool panel
	void jbInit() throws Exception {
		// The colour legend is built first and added as the last row of the options panel.
		VisualizationColorPanel colorPanel = new VisualizationColorPanel(this, colorNames);

		// One border object is shared by every section panel.
		Border border = BorderFactory.createCompoundBorder(
				BorderFactory.createEtchedBorder(Color.white, new Color(148, 145, 140)), BorderFactory.createEmptyBorder(12, 12, 12, 12));
		this.setLayout(gridBagLayout);
		// Sections stack in rows 0 to 4, and only the button row takes extra vertical space
		// (weighty 1.0).
		this.add(
			componentPanel,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(
			categoryPanel,
			new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(
			issuePanel,
			new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(
			optionsPanel,
			new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.add(
			buttonPanel,
			new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Component Panel
		componentPanel.setLayout(gridBagLayout1);
		componentPanel.setBorder(border);
		componentLabel.setText(componentText.getValue());
		componentBox.addItem(componentsInCategory.getValue());
		componentBox.addItem(componentsInIssue.getValue());
		// The listener is added after the items and the selection are set, so populating the box
		// does not call updateIssuePanel.
		componentBox.setSelectedIndex(0);
		componentBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				componentBox_actionPerformed(e);
			}
		});
		componentDescriptionArea.setBackground(SystemColor.control);
		componentDescriptionArea.setEditable(false);
		componentDescriptionArea.setText(componentDescription.getValue());
		componentDescriptionArea.setFont(new java.awt.Font("Dialog", 0, 12));
		componentPanel.add(
			componentLabel,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 11), 0, 0));
		componentPanel.add(
			componentBox,
			new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		componentPanel.add(
			componentDescriptionArea,
			new GridBagConstraints(
				0,
				1,
				2,
				1,
				0.5,
				0.5,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(11, 11, 11, 17),
				0,
				0));

		//   Category panel
		categoryPanel.setLayout(gridBagLayout2);
		categoryPanel.setBorder(border);
		categoryLabel.setText(categoryText.getValue());
		for (Iterator i = constraint.getCategories().iterator(); i.hasNext(); ) {
			Category category = (Category)i.next();
			categoryBox.addItem(category.getName());
		}
		// Needs at least one category: with an empty list, selecting index 0 throws, and the
		// constructor's catch prints the exception.
		categoryBox.setSelectedIndex(0);
		categoryBox.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				categoryBox_actionPerformed(e);
			}
		});
		categoryDescriptionArea.setBackground(SystemColor.control);
		categoryDescriptionArea.setEditable(false);
		categoryDescriptionArea.setText(categoryDescription.getValue());
		categoryDescriptionArea.setFont(new java.awt.Font("Dialog", 0, 12));
		categoryPanel.add(
			categoryLabel,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 11), 0, 0));
		categoryPanel.add(
			categoryBox,
			new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		categoryPanel.add(
			categoryDescriptionArea,
			new GridBagConstraints(
				0,
				1,
				2,
				1,
				0.5,
				0.5,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(11, 11, 11, 17),
				0,
				0));

		// Issue panel
		issuePanel.setLayout(gridBagLayout3);
		issuePanel.setBorder(border);
		issueLabel.setText(issueText.getValue());
		issueDescriptionArea.setBackground(SystemColor.control);
		issueDescriptionArea.setEditable(false);
		issueDescriptionArea.setText(issueDescription.getValue());
		issueDescriptionArea.setFont(new java.awt.Font("Dialog", 0, 12));

		// Called directly because setup makes no selection change that would fire the listeners.
		// It fills issueBox for the first category and disables it, since componentBox starts on
		// index 0.
		updateIssuePanel();

		issuePanel.add(
			issueLabel,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 11), 0, 0));
		issuePanel.add(
			issueBox,
			new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		issuePanel.add(
			issueDescriptionArea,
			new GridBagConstraints(
				0,
				1,
				2,
				1,
				0.5,
				0.5,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(11, 11, 11, 17),
				0,
				0));

		// Options panel
		optionsPanel.setLayout(gridBagLayout);
		optionsPanel.setBorder(border);

		// Saturatation panel
		saturationPanel.setLayout(gridBagLayout4);
		saturationLabel.setText(saturationText.getValue());
		saturationSlider.setMajorTickSpacing(10);
		saturationSlider.setMinorTickSpacing(5);
		saturationSlider.setPaintLabels(true);
		saturationSlider.setPaintTicks(true);
		// The initial value is set before the listener is attached, so setup does not trigger
		// updateUI.
		saturationSlider.setValue(SATURATION);
		saturationSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				saturationSlider_stateChanged(e);
			}
		});
		saturationDescriptionArea.setBackground(SystemColor.control);
		saturationDescriptionArea.setText(saturationDescription.getValue());
		saturationDescriptionArea.setEditable(false);
		saturationDescriptionArea.setFont(new java.awt.Font("Dialog", 0, 12));

		// Brightness panel
		brightnessPanel.setLayout(gridBagLayout5);
		brightnessLabel.setText(brightnessText.getValue());
		brightnessSlider.setMajorTickSpacing(10);
		brightnessSlider.setMinorTickSpacing(5);
		brightnessSlider.setPaintLabels(true);
		brightnessSlider.setPaintTicks(true);
		brightnessSlider.setValue(BRIGHTNESS);
		brightnessSlider.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				brightnessSlider_stateChanged(e);
			}
		});
		brightnessDescriptionArea.setBackground(SystemColor.control);
		brightnessDescriptionArea.setText(brightnessDescription.getValue());
		brightnessDescriptionArea.setEditable(false);
		brightnessDescriptionArea.setFont(new java.awt.Font("Dialog", 0, 12));

		// Transparency panel
		transparencyPanel.setLayout(gridBagLayout6);
		transparencyLabel.setText(transparencyText.getValue());
		transparencySlider.setMajorTickSpacing(10);
		transparencySlider.setMinorTickSpacing(5);
		transparencySlider.setPaintLabels(true);
		transparencySlider.setPaintTicks(true);
		// Unlike the other two sliders, this one has no change listener; its value is read only
		// when the visualization task runs.
		transparencySlider.setValue(TRANSPARENCY);
		transparencyDescriptionArea.setBackground(SystemColor.control);
		transparencyDescriptionArea.setText(transparencyDescription.getValue());
		transparencyDescriptionArea.setEditable(false);
		transparencyDescriptionArea.setFont(new java.awt.Font("Dialog", 0, 12));
		
		// Adding all panels to options panel
		optionsPanel.add(
			saturationPanel,
			new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		optionsPanel.add(
			brightnessPanel,
			new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		optionsPanel.add(
			transparencyPanel,
			new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		optionsPanel.add(
			colorPanel,
			new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		// Adding components to different panels
		saturationPanel.add(
			saturationLabel,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 11), 0, 0));
		saturationPanel.add(
			saturationSlider,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0),
				0,
				0));
		saturationPanel.add(
			saturationDescriptionArea,
			new GridBagConstraints(
				0,
				1,
				2,
				1,
				0.5,
				0.5,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(11, 11, 11, 17),
				0,
				0));
		brightnessPanel.add(
			brightnessLabel,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 11), 0, 0));
		brightnessPanel.add(
			brightnessDescriptionArea,
			new GridBagConstraints(
				0,
				1,
				2,
				1,
				0.5,
				0.5,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(11, 11, 11, 17),
				0,
				0));
		brightnessPanel.add(
			brightnessSlider,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0),
				0,
				0));
		transparencyPanel.add(
			transparencyLabel,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 11), 0, 0));
		transparencyPanel.add(
			transparencyDescriptionArea,
			new GridBagConstraints(
				0,
				1,
				2,
				1,
				0.5,
				0.5,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets(11, 11, 11, 17),
				0,
				0));
		transparencyPanel.add(
			transparencySlider,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0),
				0,
				0));
		
				// Buttons
		buttonPanel.setLayout(borderLayout);
		buttonPanel.setBorder(border);
		visualizeButton.setMinimumSize(new Dimension(85, 27));
		
		visualizeButton.setText(visualizeText.getValue());
		visualizeButton.setToolTipText(visualizeTooltip.getValue());
		visualizeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				visualizeButton_actionPerformed(e);
			}
		});
		// The button row sits at the top of buttonPanel, so the extra vertical space that row
		// receives stays empty below it.
		buttonPanel.add(buttons, BorderLayout.NORTH);
		buttons.add(
				visualizeButton,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
	}
}
