package com.renlerex.constraints.construction;

import com.renlerex.sae.util.LocalizedString;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;

public class VisualizationColorPanel extends JPanel {
	private static final double PANEL_HEIGHT_FACTOR = 3.5;
	private static final int TEXT_Y_FACTOR = 3;
	private static final double RECTANGLE_HEIGHT_FACTOR = 1.5;

    // The parent panel, which has the real visualization data.
	FuzzyValuesVisualizationToolsPanel parentPanel = null;

	// The texts, which are written to the colors.
	LocalizedString[] colorNames;
	FontMetrics fontMetrics;

	/** Creates a new instance of VisualizationColorPanel */
	public VisualizationColorPanel(FuzzyValuesVisualizationToolsPanel parentPanel, LocalizedString[] colorNames) {
		// Font metrics are taken once here, so a later font change alters neither the panel height
		// nor text measurement.
		fontMetrics = getFontMetrics(getFont());
		this.parentPanel = parentPanel;
		this.colorNames = colorNames;
		setPanelSize();
	}

    /** Sets the panel size */
	private void setPanelSize() {
		// Prepare the panels dimensions.
		Dimension panelDimension = new Dimension(getWidth(),(int)(PANEL_HEIGHT_FACTOR*fontMetrics.getHeight()));
		setPreferredSize(panelDimension);
		setMinimumSize(panelDimension);
	}

	/**
	 * This method paints the color boxes and their descriptions.
	 *
	 * @param g the Graphics context in which to paint
	 */
	@Override
	protected void paintComponent(Graphics g) {
		double[] hues = parentPanel.getHueValues();
		float saturation=parentPanel.getSaturation();
		float brigthness=parentPanel.getBrightness();

		// Calculate and set the size of a single rectangle.
	    int colorCount=hues.length;
		
		// If the count of the BoxNames is not equal to the colorcount, do nothing.
		if(colorCount!=colorNames.length) return;

		int panelWidth=getWidth();
		// Integer division leaves the remainder unpainted on the right. A width of 100 with 3
		// colors gives 33 px boxes and 1 spare pixel.
		int rectangleWidth=panelWidth/colorCount;
	    int rectangleHeight = (int)(RECTANGLE_HEIGHT_FACTOR*fontMetrics.getHeight());
				
		for (int i=0;i<colorCount;i++)
		{
            // Set the text.
	    	String text=colorNames[i].getValue();

	    	// Caculate text locations
	    	int xRectangle=i*rectangleWidth;
	    	int yRectangle=0;
	    	int textWidth=fontMetrics.stringWidth(text);
	    	int xText=i*rectangleWidth+(rectangleWidth-textWidth)/2;
	    	int yText=TEXT_Y_FACTOR*fontMetrics.getHeight();

            // Set the color.
			g.setColor(Color.getHSBColor((float)hues[i]/360f,
				saturation,brigthness).brighter().brighter());

			// Draw the colored rectangle.
			g.fillRect(xRectangle, yRectangle, rectangleWidth, rectangleHeight);
			g.setColor(Color.black);
			g.drawRect(xRectangle, yRectangle, rectangleWidth, rectangleHeight);

			// See, if the text fits into rectangle.
			if(textWidth>rectangleWidth)
			{ // It does not fit.

				int originalLength=text.length();
				// Trailing characters are dropped one at a time until the text fits. An empty
				// string always fits, so the loop ends.
				int j = originalLength - 1;
				// Shorten the text until it fits.
				while (j>=0)	{
					String tempString=text.substring(0,j);
					if(fontMetrics.stringWidth(tempString)>rectangleWidth)
					{
						  j--;

					}
					else {
						xText = i*rectangleWidth+(rectangleWidth-fontMetrics.stringWidth(tempString))/2;
						g.drawChars(tempString.toCharArray(), 0, tempString.length(), xText, yText);
						break;
					}
				}
			}
			else {
				// We have the whole text.
				g.drawChars(
					text.toCharArray(),
					0,
					text.length(),
					xText,
					yText);
			}
		}
	}
}
