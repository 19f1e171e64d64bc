/*
 * Checks that the outline of each space or slab is bordered by walls, columns, railings (spaces
 * only) or, when allowed, other spaces or slabs, and reports the uncovered outline as a problem.
 * For each entity, check gathers candidate neighbours from the storey (spaces) or from the
 * building or model (slabs), filters them by height overlap and footprint proximity, then asks
 * GeomUtils for outline segments not covered within the tolerance and drops short runs. Z spans,
 * opening footprints and neighbour decisions are cached per entity in a FootprintDescriptor map
 * that preCheck clears before each run. The visualization task recomputes the same segments from
 * the problem's information entities to draw them, and the setting panels enable or relabel
 * parameters according to the selected component class.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.Extrusion;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.Polyline;
import com.renlerex.sae.geometry.TransformationMatrix;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.BooleanParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.RealParameter;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SColumn;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SRailing;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSlabType;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.ui.ComponentParameter;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.ui.AbstractComboBoxPanelModel;
import com.renlerex.sae.ui.ComboBoxPanelCellEditor;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.util.LocalizedString;
import com.renlerex.saf.plugins.java3dplugin.Java3dPlugin;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelsearchtreeplugin.ModelSearchTreePlugin;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationInterface;
import com.renlerex.saf.plugins.visualizationplugin.VisualizationTask;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableModel;
import javax.vecmath.Color3f;

public class SpaceMustBeNearWallsOrSpacesConstraint extends DefaultConstraint implements ParameterChangedListener
{

    /**
     * Fixed stream identifier; readObject depends on streams with this identifier reaching it so
     * it can fill in fields the stream lacks or stores with another type.
     */
    static final long serialVersionUID = -4640628082068275576L;

    /**
     * Each localized text is created with its English value, and the static block after it adds
     * the Finnish value.
     */
    private static final LocalizedString constraintName = new LocalizedString( "en", "Component Must Be Near Walls" );
    static
    {
        constraintName.addValue( "fi", "Tilarajojen pitää olla lähellä seiniä tai toisia tiloja" );
    }

    private static final LocalizedString constraintDescription = new LocalizedString( "en", "This rule checks that space or slab footprint is situated near walls, columns, or other spaces or slabs." );
    static
    {
        constraintDescription.addValue( "fi", "Tämä sääntö tarkastaa, että tila tai laatta rajoittuu joka puolelta seinään, pilariin tai muihin tiloihin/laattoihin." );
    }

    private static final LocalizedString componentClassName = new LocalizedString( "en", "Component" );
    static
    {
        componentClassName.addValue( "fi", "Komponentti" );
    }

    private static final LocalizedString componentClassDesc = new LocalizedString( "en", "The component to check" );
    static
    {
        componentClassDesc.addValue( "fi", "Tarkastettava komponentti" );
    }

    private static final LocalizedString toleranceName = new LocalizedString( "en", "Tolerance" );
    static
    {
        toleranceName.addValue( "fi", "Toleranssi" );
    }

    private static final LocalizedString toleranceDesc = new LocalizedString( "en", "Accepted gap between segments of the checked component and segments of other components." );
    static
    {
        toleranceDesc.addValue( "fi", "Sallittu väli tarkastettavan komponentin ja toisen komponentin välillä." );
    }

    static LocalizedString acceptAnotherSpacesName = new LocalizedString( "en", "Accept Other Spaces" );
    static
    {
        acceptAnotherSpacesName.addValue( "fi", "Salli rajoittuminen tilaan" );
    }

    static LocalizedString acceptAnotherSpacesDesc = new LocalizedString( "en", "If checked, accept also spaces to be component near the checked space." );
    static
    {
        acceptAnotherSpacesDesc.addValue( "fi", "Salli tilan rajoittuminen toiseen tilaan." );
    }

    static LocalizedString acceptOtherSlabsName = new LocalizedString( "en", "Accept Other Slabs" );
    static
    {
        acceptOtherSlabsName.addValue( "fi", "Salli rajoittuminen laattaan" );
    }

    static LocalizedString acceptOtherSlabsDesc = new LocalizedString( "en", "If checked, accept also slabs to be component near the checked slab." );
    static
    {
        acceptOtherSlabsDesc.addValue( "fi", "Salli laatan rajoittuminen toiseen laattaan." );
    }

    private static final LocalizedString checkGroupsName = new LocalizedString( "en", "Check Space Groups" );
    static
    {
        checkGroupsName.addValue( "fi", "Tarkasta tilaryhmät" );
    }

    private static final LocalizedString checkGroupsDesc = new LocalizedString( "en", "If checked, space groups are also considered." );
    static
    {
        checkGroupsDesc.addValue( "fi", "Tilaryhmät tarkastetaan vain, jos tämä parametri on päällä." );
    }

    private static final LocalizedString ignoredTypesName = new LocalizedString( "en", "Ignored Construction Types" );
    static
    {
        ignoredTypesName.addValue( "fi", "Ei huomioitavat rakennetyypit" );
    }

    private static final LocalizedString ignoredTypesDesc = new LocalizedString( "en", "The construction types of components that are ignored in the checking." );
    static
    {
        ignoredTypesDesc.addValue( "fi", "Rakennetyypit, jotka jätetään huomioimatta tarkastuksessa" );
    }

    private static final LocalizedString ignoredTypesColumnName = new LocalizedString( "en", "Type" );
    static
    {
        ignoredTypesColumnName.addValue( "fi", "Tyyppi" );
    }

    private static final LocalizedString minimumSegmentLengthName = new LocalizedString( "en", "Acceptable Segment Length" );
    static
    {
        minimumSegmentLengthName.addValue( "fi", "Hyväksyttävä segmentin pituus" );
    }

    private static final LocalizedString minimumSegmentLengthDesc = new LocalizedString( "en", "Segments that are shorter than this value are acceptable." );
    static
    {
        minimumSegmentLengthDesc.addValue( "fi", "Tätä arvoa lyhyemmät segmentit hyväksytään." );
    }

    /**
     * The problem name is only the entity's display name, passed through MessageFormat as argument
     * {0}.
     */
    private static final LocalizedString issueName = new LocalizedString( "en", "{0}" );
    static
    {
        issueName.addValue( "fi", "{0}" );
    }

    private static final LocalizedString issueStartSpace = new LocalizedString( "en", "The space footprint contains" );
    static
    {
        issueStartSpace.addValue( "fi", "Tilan reunaviivassa on" );
    }

    private static final LocalizedString issueStartSlab = new LocalizedString( "en", "The slab footprint contains" );
    static
    {
        issueStartSlab.addValue( "fi", "Laatan reunaviivassa on" );
    }

    /**
     * Arguments are {0} the opening phrase for a space or slab, {1} the number of sections and {2}
     * the formatted total length; the doubled apostrophe is MessageFormat's escape for a single
     * one.
     */
    private static final LocalizedString issueDescSpacesAllowed = new LocalizedString( "en", "{0} {1} sections that don''t meet other components. The total length of these sections is {2}." );
    static
    {
        issueDescSpacesAllowed.addValue( "fi", "{0} {1} osaa, jossa se ei kohtaa muita komponenttejä. Näiden osien yhteenlaskettu pituus on {2}." );
    }

    private static final LocalizedString issueDescSpacesDontAllowedSpace = new LocalizedString( "en", "{0} {1} sections that don''t meet walls or other spaces. The total length of these sections is {2}." );
    static
    {
        issueDescSpacesDontAllowedSpace.addValue( "fi", "{0} {1} osaa, jossa se ei kohtaa seiniä tai muita tiloja. Näiden osien yhteenlaskettu pituus on {2}." );
    }

    private static final LocalizedString issueDescSpacesDontAllowedSlab = new LocalizedString( "en", "{0} {1} sections that don''t meet walls or other slabs. The total length of these sections is {2}." );
    static
    {
        issueDescSpacesDontAllowedSlab.addValue( "fi", "{0} {1} osaa, jossa se ei kohtaa seiniä tai muita laattoja. Näiden osien yhteenlaskettu pituus on {2}." );
    }


    /**
     * {0} is the plural word Spaces or Slabs and {1} the type code that also keys the problem
     * category.
     */
    private static final LocalizedString catName = new LocalizedString( "en", "{0} of Type {1} Aren''t Near Walls" );
    static
    {
        catName.addValue( "fi", "{0} tyyppiä {1} eivät ole lähellä seiniä" );
    }

    private static final LocalizedString areSpaces = new LocalizedString( "en", "Spaces" );
    static
    {
        areSpaces.addValue( "fi", "Tilat" );
    }

    private static final LocalizedString areSlabs = new LocalizedString( "en", "Slabs" );
    static
    {
        areSlabs.addValue( "fi", "Laatat" );
    }

    /**
     * Choices offered by cpComponent; updateUi and the two setting panels compare its selected
     * item against SSpace and SSlab.
     */
    private static Vector componentClasses = new Vector();
    static
    {
        componentClasses.add( SSpace.class );
        componentClasses.add( SSlab.class );
    }

    /**
     * Selects whether spaces or slabs are the checked component; its selection drives which
     * setting panels are enabled and how the accept flag is labelled.
     */
    ComponentParameter cpComponent =
        new ComponentParameter( "component", componentClassName, componentClassDesc, componentClasses, this );

    /**
     * Allowed gap when matching outline segments; it also scales the footprint neighbour distance
     * (times 10, capped at 500) and the severity thresholds (times 2 and times 10).
     */
    LengthMeasureParameter cpTolerance =
        new LengthMeasureParameter( "tolerance", toleranceName, toleranceDesc, new Double( 10 ) );

    /**
     * One flag serves both classes: for spaces it admits other spaces as neighbours, for slabs
     * other slabs; updateUi swaps its label and description.
     */
    BooleanParameter cpAccepOtherSpaces =
        new BooleanParameter( "acceptOtherSpaces", acceptAnotherSpacesName, acceptAnotherSpacesDesc, new Boolean( true ) );

    /**
     * When off, check skips space groups; groups are never accepted as neighbours whatever this
     * value is.
     */
    BooleanParameter cpCheckSpaceGroups =
        new BooleanParameter( "checkSpaceGroups", checkGroupsName, checkGroupsDesc, new Boolean( false ) );

    /**
     * One-column table of type codes; any entity whose type code matches a row is skipped by
     * check.
     */
    TableParameter cpIgnoredTypes =
        new TableParameter( "ignoredTypes", ignoredTypesName, ignoredTypesDesc, new LocalizedString[]{ignoredTypesColumnName} );

    /**
     * Runs of connected uncovered segments shorter than this length are dropped by
     * filterSegmentsByLength.
     */
    LengthMeasureParameter cpMinimumSegmentLength =
        new LengthMeasureParameter( "minimumSegmentLength", minimumSegmentLengthName, minimumSegmentLengthDesc, new Double( 50 ) );

    /**
     * Per-entity FootprintDescriptor cache, created lazily by getFootPrintDescriptor and cleared
     * by preCheck; transient, so it is null again after deserialization.
     */
    private transient HashMap footPrints = null;

    /**
     * One reusable task: visualize sets its problem, runs it and then clears it.
     */
    private transient MyVisualizationTask problemVisualizationTask = null;

    /**
     * Registers three parameters with the base class here, while getControlParameters reports all
     * six. UI setup comes last because it wraps the setting panels of the parameters created by
     * the field initializers.
     */
    public SpaceMustBeNearWallsOrSpacesConstraint()
    {
        addControlParameter( cpTolerance );
        addControlParameter( cpAccepOtherSpaces );
        addControlParameter( cpCheckSpaceGroups );
        setEntityClass( SSpace.class );
        setName( constraintName );
        setExplanation( constraintDescription );
        setAuthor( "Renlerex, Inc" );
        problemVisualizationTask = new MyVisualizationTask();
        initUiComponents();
    }

    public String getVersion()
    {
        return "2.1.5";
    }

    public String getReleaseDate()
    {
        return "15.12.2005";
    }

    public String getAuthorTag()
    {
        return "SOL";
    }

    public String getConstraintUID()
    {
        return "44";
    }

    /**
     * Installs custom panels for the space-group flag and the ignored-types table so their enabled
     * state follows the component selection, then gives the type column a combo-box editor listing
     * slab types. readObject calls this again for the restored parameters.
     */
    private void initUiComponents()
    {
        cpCheckSpaceGroups.setSettingParameterPanel( new CheckSpaceGroupsParameterSettingPanel( cpCheckSpaceGroups ) );
        cpIgnoredTypes.setSettingParameterPanel( new SkippedTypesParameterSettingPanel( cpIgnoredTypes ) );
        cpComponent.setRenderer( ConstraintUtils.getDefaultClassListCellRenderer() );

        // The column must report String so that the editor registered below for String cells is
        // the one the table uses.
        cpIgnoredTypes.getTableModel().setColumnClass( TYPE_COLUMN, String.class );
        // Use a proper column editor for the table
        TableParameterSettingPanel pan = (TableParameterSettingPanel)cpIgnoredTypes.getSettingParameterPanel();
        // The cast holds because the panel installed two lines above is a
        // TableParameterSettingPanel subclass.
        JTable myTable = pan.getTable();
        AbstractComboBoxPanelModel slabTypeListModel = ConstraintUtils.getTypeListModel( SSlabType.class );
        myTable.setDefaultEditor( String.class, new ComboBoxPanelCellEditor( slabTypeListModel, slabTypeListModel, true ) );
    }

    /**
     * Reads fields by name so streams that lack a field, or store the tolerance as a plain
     * RealParameter, still load. Field initializers of a Serializable class do not run during
     * deserialization, so every parameter and the transient task must be assigned here.
     */
    private void readObject( ObjectInputStream ois )
        throws ClassNotFoundException, IOException
    {
        ObjectInputStream.GetField gf = ois.readFields();

        Object test = gf.get( "cpTolerance", null );
        // No tolerance in the stream: create one with the default 2 and register it.
        if( test == null )
        {
            cpTolerance =
                new LengthMeasureParameter( "cpTolerance", toleranceName, toleranceDesc, new Double( 2 ) );
            addControlParameter( cpTolerance );
        }
        else if( test instanceof RealParameter )
        {
            // A generic real tolerance is converted to a length parameter, with values below 1
            // raised to 1 (0.4 becomes 1, 25 stays 25), and the registered parameter is swapped
            // for the new one.
            double val = ( (Double)( (RealParameter)test ).getValue() ).doubleValue();
            if( val < 1 )
            {
                val = 1;
            }
            removeControlParameter( (RealParameter)test );
            cpTolerance =
                new LengthMeasureParameter( "cpTolerance", toleranceName, toleranceDesc, new Double( val ) );
            addControlParameter( cpTolerance );
        }
        else
        {
            // Already a length parameter, so it is used as stored.
            cpTolerance = (LengthMeasureParameter)test;
        }
        cpAccepOtherSpaces = (BooleanParameter)gf.get( "cpAccepOtherSpaces", null );
        cpCheckSpaceGroups = (BooleanParameter)gf.get( "cpCheckSpaceGroups", null );

        // Missing flag gets the default false, the same as a new instance.
        if( cpCheckSpaceGroups == null )
        {
            cpCheckSpaceGroups =
                new BooleanParameter( "checkSpaceGroups", checkGroupsName, checkGroupsDesc, new Boolean( false ) );
            addControlParameter( cpCheckSpaceGroups );
        }

        cpComponent = (ComponentParameter)gf.get( "cpComponent", null );
        if( cpComponent == null )
        {
            cpComponent = new ComponentParameter( "component", componentClassName, componentClassDesc, componentClasses, this );
            addControlParameter( cpComponent );
        }
        cpIgnoredTypes = (TableParameter)gf.get( "cpIgnoredTypes", null );
        cpMinimumSegmentLength = (LengthMeasureParameter)gf.get( "cpMinimumSegmentLength", null );
        // These two defaults are created without addControlParameter, unlike the ones above.
        if( cpIgnoredTypes == null )
        {
            cpIgnoredTypes =
                new TableParameter( "ignoredTypes", ignoredTypesName, ignoredTypesDesc, new LocalizedString[]{ignoredTypesColumnName} );
        }
        if( cpMinimumSegmentLength == null )
        {
            cpMinimumSegmentLength =
                new LengthMeasureParameter( "minimumSegmentLength", minimumSegmentLengthName, minimumSegmentLengthDesc, new Double( 20 ) );
        }
        // Resets the explanation so the current description text replaces whatever the stream
        // held.
        setExplanation( constraintDescription );
        // The visualization task is transient and must be recreated before visualize can use it.
        problemVisualizationTask = new MyVisualizationTask();
        initUiComponents();
    }

    /**
     * Sums the distance between each pair's two end points; an empty array gives 0. For example,
     * (0,0)-(3,4) and (3,4)-(3,10) total 5 + 6 = 11.
     */
    private double getTotalLengthOfSegments( Point[][] segments )
    {
        double totalLength = 0;
        for( int i = 0; i < segments.length; i++ )
        {
            totalLength += GeomUtils.distance( segments[i][0], segments[i][1] );
        }
        return totalLength;
    }

    /**
     * Counts breaks between consecutive segments, treating the list as cyclic so the last segment
     * is compared with the first. With three segments where only the first two share an end point,
     * the pairs 1-2 and 2-0 break, giving 2 sections.
     */
    private int getNumberOfSegmentSections( Point[][] segments )
    {
        int nSections = 0;
        for( int i = 0; i < segments.length; i++ )
        {
            int j = ( i + 1 ) % ( segments.length );
            // All four end point pairings are compared because neighbouring segments may point
            // either way; points within 1 unit count as shared.
            if( !segments[j][0].epsilonEquals( segments[i][0], 1 ) &&
                !segments[j][0].epsilonEquals( segments[i][1], 1 ) &&
                !segments[j][1].epsilonEquals( segments[i][0], 1 ) &&
                !segments[j][1].epsilonEquals( segments[i][1], 1 ) )
            {
                nSections++;
            }
        }
        // A fully connected loop has no break, so it counts as one section rather than zero.
        if( nSections == 0 )
        {
            nSections++;
        }
        return nSections;
    }

    /**
     * Returns the cached descriptor for an entity, creating and storing one on first request; the
     * map starts with capacity 501.
     */
    protected FootprintDescriptor getFootPrintDescriptor( SEntity entity )
    {
        if( footPrints == null )
        {
            footPrints = new HashMap( 501 );
        }
        FootprintDescriptor fpd = (FootprintDescriptor)footPrints.get( entity );
        if( fpd == null )
        {
            fpd = new FootprintDescriptor( entity );
            footPrints.put( entity, fpd );
        }
        return fpd;
    }

    /**
     * Splits the cyclic segment list into sections of connected segments and removes each section
     * whose total length is below the given length. The passed array is altered, because removed
     * entries are set to null before the survivors are copied out. Example with length 50:
     * segments of 30 and 40 joined, then a break, then a lone 100 that does not join the first:
     * the sections are 70 and 100, so nothing is removed; with length 80 the first two segments
     * go.
     */
    Point[][] filterSegmentsByLength( Point[][] segments, double length )
    {
        // Null or empty input is returned unchanged.
        if( ( segments == null ) || ( segments.length == 0 ) )
        {
            return segments;
        }
        ArrayList segmentsToRemove = new ArrayList();

        int sectionStart = 0;
        double sectionLength = 0;
        // A value of -1 means no break has been found yet.
        int firstSectionEnd = -1;
        double firstSectionLength = 0;
        for( int i = 0; i < segments.length; i++ )
        {
            int j = ( i + 1 ) % ( segments.length );

            sectionLength += segments[i][0].distance( segments[i][1] );

            if( !segments[j][0].epsilonEquals( segments[i][0], 1 ) &&
                !segments[j][0].epsilonEquals( segments[i][1], 1 ) &&
                !segments[j][1].epsilonEquals( segments[i][0], 1 ) &&
                !segments[j][1].epsilonEquals( segments[i][1], 1 ) )
            {
                // The first section is not judged here, because the last segment may continue it
                // across the wrap.
                if( firstSectionEnd < 0 )
                {
                    firstSectionEnd = i;
                    firstSectionLength = sectionLength;
                }
                else if( sectionLength < length )
                {
                    // Ranges hold inclusive start and end segment indices.
                    segmentsToRemove.add( new int[] {sectionStart, i} );

                }
                sectionStart = i + 1;
                sectionLength = 0;
            }
        }
        // When the final segment connects back to the first, the last section is not closed inside
        // the loop, so it is judged here together with the first section it joins.
        if( sectionStart < segments.length )
        {
            // The trailing run joins the first section across the wrap, so their lengths are added
            // and judged as one: a first section of 20 and a trailing run of 25 give 45. With no
            // break at all, firstSectionEnd is still -1 and the whole loop is judged here as
            // indices 0 to the end.
            if( firstSectionEnd >= 0 )
            {
                sectionLength += firstSectionLength;
                firstSectionLength = sectionLength;
            }
            if( sectionLength < length )
            {
                segmentsToRemove.add( new int[] {sectionStart, segments.length - 1} );
            }
        }
        // The first section is judged last, using the merged length when the trailing run joined
        // it.
        if( ( firstSectionEnd >= 0 ) && ( firstSectionLength < length ) )
        {
            segmentsToRemove.add( new int[] {0, firstSectionEnd} );
        }

        Iterator iter = segmentsToRemove.iterator();
        while( iter.hasNext() )
        {
            int[] range = (int[])iter.next();
            for( int i = range[0]; i <= range[1]; i++ )
            {
                segments[i] = null;
            }
        }

        // The capacity is only an estimate, since the removal list holds ranges rather than single
        // segments.
        ArrayList segmentsToReturn = new ArrayList( segments.length - segmentsToRemove.size() );
        for( int i = 0; i < segments.length; i++ )
        {
            if( segments[i] != null )
            {
                segmentsToReturn.add( segments[i] );
            }
        }
        return (Point[][])segmentsToReturn.toArray( new Point[segmentsToReturn.size()][] );
    }


    /**
     * Slab variant: the slab outline is compared against footprint copies of the neighbours plus
     * the opening footprints of neighbouring slabs, so an edge that borders a hole in an adjacent
     * slab also counts as covered.
     */
    protected Point[][] getNonCoveredSegments( SSlab entity,
                                               SortedSet neighbours )
    {
        // A null slab yields an empty result.
        if( entity == null ) return new Point[0][2];
        // Works on its own sorted copy of the neighbour set.
        SortedSet coveredComps = new TreeSet( neighbours );
        ArrayList componentFootPrints = new ArrayList( coveredComps.size() * 3 / 2 );
        Iterator iter = coveredComps.iterator();
        Point[] footPrint;
        while( iter.hasNext() )
        {
            componentFootPrints.add( LayoutPlugin.getFootprintCopy( (SEntity)iter.next() ) );
        }
        footPrint = LayoutPlugin.getFootprintCopy( entity );
        iter = coveredComps.iterator();
        while( iter.hasNext() )
        {
            SEntity element = (SEntity)iter.next();
            if( element instanceof SSlab )
            {
                Point[][] openings = getFootPrintDescriptor( element ).getOpeningFootPrints();
                componentFootPrints.addAll( Arrays.asList( openings ) );
            }
        }
        Point[][] footprintArray = (Point[][])componentFootPrints.toArray( new Point[componentFootPrints.size()][] );
        // The tolerance is passed twice; both tolerance arguments of the GeomUtils call get the
        // same value.
        return GeomUtils.findSegmentsNotCoveredBySegments(
            footPrint,
            footprintArray,
            cpTolerance.getDoubleValue(),
            cpTolerance.getDoubleValue() );
    }


    /**
     * Shared by check and the visualization task, so both see the same segments. Spaces use the
     * component-based routine; any other entity is cast to SSlab. The result is then thinned by
     * the minimum segment length.
     */
    public Point[][] getNonCoveredSegments( SEntity entity, SortedSet neighbours )
    {
        Point[][] unfilteredSegments = (Point[][])null;
        if( entity instanceof SSpace )
        {
            unfilteredSegments = getNonCoveredSegments( (SSpace)entity, neighbours );
        }
        else
        {
            unfilteredSegments = getNonCoveredSegments( (SSlab)entity, neighbours );
        }
        return filterSegmentsByLength( unfilteredSegments, cpMinimumSegmentLength.getDoubleValue() );
    }


    /**
     * Space variant: the space outline is compared against the neighbour components, and if
     * openings void the space, each opening's outline is checked against the same components and
     * appended.
     */
    protected Point[][] getNonCoveredSegments( SSpace entity,
                                               SortedSet neighbours )
    {

        if( entity == null ) return new Point[0][2];
        SortedSet coveredComps = new TreeSet( neighbours );
        Point[][] nonCoveredSegmentPoints = GeomUtils.findSegmentsNotCoveredByComponents(
            entity,
            coveredComps,
            cpTolerance.getDoubleValue(),
            cpTolerance.getDoubleValue() );

        // The opening pass runs only when at least one opening voids the space.
        if( entity.getRelated( SVoids.class, false, SOpening.class ).size() > 0 )
        {
            Point[][] nonCoveredSegmentPoints2 =
                findNonCoveredOpeningPoints( entity, coveredComps, cpTolerance.getDoubleValue() );
            // Outline segments come first and opening segments follow; filterSegmentsByLength
            // later treats the combined array as one cyclic list.
            Point[][] sumArray = new Point[nonCoveredSegmentPoints.length +
                                           nonCoveredSegmentPoints2.length][2];
            for( int i = 0; i < nonCoveredSegmentPoints.length; i++ )
            {
                sumArray[i] = nonCoveredSegmentPoints[i];
            }
            for( int i = 0; i < nonCoveredSegmentPoints2.length; i++ )
            {
                sumArray[nonCoveredSegmentPoints.length + i] = nonCoveredSegmentPoints2[i];
            }
            nonCoveredSegmentPoints = sumArray;
        }

        return nonCoveredSegmentPoints;

    }

    /**
     * Wider search with no footprint test: for slabs the z span is widened by 1000 on each side.
     */
    SortedSet getFootPrintNeighbours( SEntity entity )
    {
        if( entity instanceof SSpace )
        {
            return getNeighbourEntities( (SSpace)entity, false );
        }

        return getNeighbourEntities( (SSlab)entity, 1000.0, false );
    }

    /**
     * Neighbour set used by check: slabs get no z widening, and both spaces and slabs must pass
     * the footprint proximity test.
     */
    protected SortedSet getNeighbourEntities( SEntity entity )
    {
        if( entity instanceof SSpace )
        {
            return getNeighbourEntities( (SSpace)entity, true );
        }
        return getNeighbourEntities( (SSlab)entity, 0.0, true );
    }

    /**
     * Decides whether two footprints intersect or come within the given distance, caching the
     * answer on the component's descriptor.
     */
    protected boolean isFootprintNeighbour( SEntity component,
                                            SEntity neighbour,
                                            double distance )
    {
        // A cached answer in either direction is reused before any geometry is computed.
        boolean isNeighbour = getFootPrintDescriptor( component ).isNeighbour( neighbour );
        if( isNeighbour )
        {
            return true;
        }

        boolean nonNeighbour = getFootPrintDescriptor( component ).isNonNeighbour( neighbour );
        if( nonNeighbour )
        {
            return false;
        }

        Point[] componentFP = LayoutPlugin.getFootprintCopy( component );
        Point[] neighbourFP = LayoutPlugin.getFootprintCopy( neighbour );

        // Crossing outlines make the pair neighbours at once, with no distance test.
        Point[][] result = Polyline.intersect( componentFP, neighbourFP );
        boolean intersect = ( ( result != null ) && ( result.length > 0 ) );
        isNeighbour = false;
        if( !intersect )
        {
            // Compares every edge of one footprint with every edge of the other, and the modulo
            // adds the closing edge. It stops at the first pair closer than the distance, so the
            // cost is at most n times m distance calls.
            for( int i = 0; i < componentFP.length; i++ )
            {
                for( int j = 0; j < neighbourFP.length; j++ )
                {
                    double dist =
                        GeomUtils.distance( componentFP[i],
                                            componentFP[( i + 1 ) % componentFP.length],
                                            neighbourFP[j],
                                            neighbourFP[( j + 1 ) %
                        neighbourFP.length] );
                    if( dist < distance )
                    {
                        isNeighbour = true;
                        break;
                    }
                }
                if( isNeighbour )
                {
                    break;
                }
            }
        }
        else
        {
            isNeighbour = true;
        }
        // Stored on the component only; the two-way lookup in the descriptor lets a later query in
        // the reverse direction hit the cache too.
        if( isNeighbour )
        {
            getFootPrintDescriptor( component ).addNeighbour( neighbour );
        }
        else
        {
            getFootPrintDescriptor( component ).addNonNeighbour( neighbour );
        }
        return isNeighbour;
    }

    /**
     * Collects walls, columns and optionally other slabs from the slab's first containing
     * building, or from the whole model when no building relates to it. It then keeps those whose
     * height range meets the slab's and, if requested, whose footprint is near.
     */
    protected SortedSet getNeighbourEntities( SSlab entity,
                                              double offset,
                                              boolean checkFootPrint )
    {
        if( entity == null ) return new TreeSet( Collections.EMPTY_SET );
        SortedSet buildings =
            entity.getRelated( SContains.class, false, SBuilding.class, 10 );

        SortedSet coveredComps = new TreeSet();
        if( buildings.size() > 0 )
        {
            SBuilding building = (SBuilding)buildings.first();
            coveredComps.addAll( building.getRelated( SContains.class, true, SWall.class, 10 ) );
            coveredComps.addAll( building.getRelated( SContains.class, true, SColumn.class, 10 ) );
            if( cpAccepOtherSpaces.getBooleanValue() )
                coveredComps.addAll( building.getRelated( SContains.class, true, SSlab.class, 10 ) );
        }
        else
        {
            // Without a building the whole target model supplies the candidates.
            Model model = getTargetModel();
            coveredComps.addAll( Collections.list( model.getEntities( SWall.class ) ) );
            coveredComps.addAll( Collections.list( model.getEntities( SColumn.class ) ) );
            if( cpAccepOtherSpaces.getBooleanValue() )
                coveredComps.addAll( Collections.list( model.getEntities( SSlab.class ) ) );
        }
        // The slab is never its own neighbour.
        coveredComps.remove( entity );

        // Inverted bounds mean no usable extent, so no neighbours are returned.
        double[] span = getFootPrintDescriptor( entity ).getZSpan();
        if( span[0] > span[1] )
        {
            return new TreeSet( Collections.EMPTY_SET );
        }
        double minZ = span[0] - offset;
        double maxZ = span[1] + offset;
        // The z values go in the x coordinate so boolean1d can intersect the two ranges along one
        // axis.
        Point p1 = new Point( minZ, 0.0, 0.0 );
        Point p2 = new Point( maxZ, 0.0, 0.0 );
        Point p3 = new Point();
        Point p4 = new Point();
        // For example, a tolerance of 10 gives 100, while a tolerance of 80 hits the cap of 500.
        double neighbourDistance = Math.min( cpTolerance.getDoubleValue() * 10, 500 );
        Iterator iter = coveredComps.iterator();
        while( iter.hasNext() )
        {
            SEntity component = (SEntity)iter.next();
            span = getFootPrintDescriptor( component ).getZSpan();
            boolean accept = false;
            p3.x = span[0];
            p4.x = span[1];
            // The 'i' mode asks for the overlap; a single overlap is accepted only if it is longer
            // than 10, so spans that merely touch fail here.
            Point[][] intersection = GeomUtils.boolean1d( p1, p2, p3, p4, 'i' );
            if( intersection != null )
            {
                switch( intersection.length )
                {
                    case 0:
                        {
                            break;
                        }
                    case 1:
                        {
                            double intersectionLength = intersection[0][0].distance( intersection[0][1] );
                            accept = ( intersectionLength > 10. );
                            break;
                        }
                    default:
                        {
                            System.err.println(
                                "Intersection length should never be " +
                                intersection.length );
                            break;
                        }
                }
            }
            // Non-slab components ending at or just below the slab's base also count. With a slab
            // spanning 3000 to 3200 and offset 0, a wall from 0 to 3000 passes (3000 - 3000 = 0),
            // while one ending at 2900 fails (100 > 10).
            if( !accept && !( component instanceof SSlab ) )
            {
                accept = ( ( span[1] <= maxZ ) &&
                           ( ( minZ - span[1] ) <= 10. ) );
            }
            // The costlier footprint test runs only for components that passed the height test.
            if( accept && checkFootPrint )
            {
                accept &= isFootprintNeighbour( entity, component, neighbourDistance );
            }
            if( !accept )
            {
                iter.remove();
            }
        }
        return coveredComps;
    }

    /**
     * Collects walls, columns and railings of the space's storey, plus other spaces when the flag
     * is on. Space groups are then dropped, and when requested only footprint neighbours are kept.
     */
    public SortedSet getNeighbourEntities( SSpace entity,
                                           boolean checkFootPrint )
    {
        if( entity == null ) return new TreeSet( Collections.EMPTY_SET );
        SortedSet coveredComps;
        SEntity storeyComp = ConstructionUtils.getStoreyObject( entity );

        coveredComps = storeyComp.getRelated( SContains.class, true, SWall.class, 10 );
        coveredComps.addAll( storeyComp.getRelated( SContains.class, true, SColumn.class, 10 ) );
        coveredComps.addAll( storeyComp.getRelated( SContains.class, true, SRailing.class, 10 ) );

        if( cpAccepOtherSpaces.getBooleanValue() )
        {
            // Other spaces enter only with the flag on, and the space itself is removed from that
            // set.
            coveredComps.addAll( storeyComp.getRelated( SContains.class, true, SSpace.class, 10 ) );
            coveredComps.remove( entity );
        }
        double neighbourDistance = Math.min( cpTolerance.getDoubleValue() * 10, 500 );


        Iterator iter = coveredComps.iterator();
        while( iter.hasNext() )
        {
            SEntity element = (SEntity)iter.next();
            boolean accept = true;
            // Space groups are never accepted as neighbours.
            if( ( element instanceof SSpace ) &&
                ( ( (SSpace)element ).isSpaceGroup() ) )
            {
                accept = false;
            }
            else if( checkFootPrint )
            {
                accept = isFootprintNeighbour( entity, element, neighbourDistance );
            }
            if( !accept )
            {
                iter.remove();
            }
        }
        return coveredComps;
    }

    /**
     * True when the entity's type code matches any row of the ignored-types table via
     * ConstraintUtils.isValueIncluded; entities without a type or code are never ignored.
     */
    private boolean isIgnoredType( SEntity entity )
    {
        SType type = (SType)entity.type.getValue();
        if( type != null )
        {
            String code = type.code.getStringValue();
            if( code != null )
            {
                TableModel tm = cpIgnoredTypes.getTableModel();
                for( int i = 0; i < tm.getRowCount(); i++ )
                {
                    String ignoredType = (String)tm.getValueAt( i, TYPE_COLUMN );
                    if( ConstraintUtils.isValueIncluded( ignoredType, code, false ) )
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Clears cached spans, opening footprints and neighbour decisions so results from a previous
     * run are not reused.
     */
    public void preCheck()
    {
        if( footPrints != null )
        {
            footPrints.clear();
        }
    }

    /**
     * Skips space groups (unless enabled) and ignored types, then finds neighbours and the
     * filtered uncovered segments. When any uncovered length remains, it files a problem with
     * severity, message and category.
     */
    public void check( Entity entity )
    {
        SEntity aSpace = (SEntity)entity;
        if( !cpCheckSpaceGroups.getBooleanValue() && ( aSpace instanceof SSpace ) &&
            ( (SSpace)aSpace ).isSpaceGroup() )
        {
            return;
        }

        // The ignored-types table applies to any entity whose type code matches, whichever class
        // is checked.
        if( isIgnoredType( (SEntity)entity ) )
        {
            return;
        }

        SortedSet neighbours = getNeighbourEntities( aSpace );
        Point[][] nonCoveredSegmentPoints = getNonCoveredSegments( aSpace, neighbours );
        if( nonCoveredSegmentPoints.length == 0 )
        {
            return;
        }

        double totalLength = getTotalLengthOfSegments( nonCoveredSegmentPoints );
        // A total below 0.1 is treated as fully covered.
        if( totalLength < .1 )
        {
            return;
        }
        // The problem is keyed by the entity's string form.
        String probKey = aSpace.toString();
        Problem prob = createProblem( probKey, IssueSeverity.NORMAL );
        prob.setSorterKey( new Double( totalLength ) );
        // With tolerance 10: 150 becomes MAJOR, 15 becomes MINOR, and 60 stays NORMAL.
        if( totalLength > ( 10 * cpTolerance.getDoubleValue() ) )
        {
            prob.setSeverity( IssueSeverity.MAJOR );
        }
        else if( totalLength < ( 2 * cpTolerance.getDoubleValue() ) )
        {
            prob.setSeverity( IssueSeverity.MINOR );
        }
        {
            LengthFormat form = UnitSettingPlugin.getInstance().getLengthFormat();
            String totalLengthString = form.format( totalLength );
            int nSections = getNumberOfSegmentSections( nonCoveredSegmentPoints );
            String probName =
                MessageFormat.format( issueName.getValue(),
                                      new String[]
                                      {aSpace.getDisplayName()} );
            // The opening phrase follows the constraint's entity class, while the description
            // variant below follows the accept flag and the checked entity's class.
            String[] args =
            {
                getEntityClass()
                    .equals( SSpace.class ) ? issueStartSpace.getValue() :
                                              issueStartSlab.getValue(), String.valueOf( nSections ),
                totalLengthString};
            String probComment = MessageFormat.format( issueDescSpacesAllowed.getValue(), args );
            if( cpAccepOtherSpaces.getBooleanValue() )
            {
                if( entity instanceof SSpace )
                {
                    probComment = MessageFormat.format( issueDescSpacesDontAllowedSpace.getValue(), args );
                }
                else
                {
                    probComment = MessageFormat.format( issueDescSpacesDontAllowedSlab.getValue(), args );
                }
            }

            prob.setName( probName );
            prob.addEntity( aSpace );
            // Neighbours are attached as information entities; MyVisualizationTask reads exactly
            // these back to recompute the segments.
            Iterator iter = neighbours.iterator();
            while( iter.hasNext() )
            {
                Entity element = (Entity)iter.next();
                prob.addEntity( element );
                if( !element.equals( aSpace ) )
                {
                    prob.assignDecisionState(
                        element,
                        DecisionState.INFORMATION );
                }
            }
            prob.setGeneratedComment( probComment );

            // Problems are grouped by type code, which is both the category key and part of its
            // name.
            String codeName = aSpace.getType( true );
            String catKey = codeName;
            ProblemCategory probCat = getCategory( catKey );
            probCat.addIssue( prob );
            String compTypes = areSpaces.getValue();
            // The plural word follows the current component selection.
            if( cpComponent.getEnumValue().getSelectedItem().equals( SSlab.class ) )
            {
                compTypes = areSlabs.getValue();
            }
            String[] args2 =
            {compTypes, codeName};
            String catNam = MessageFormat.format( catName.getValue(), args2 );
            probCat.setName( catNam );
        }
    }

    /**
     * Sets the problem on the shared task only for the duration of the visualizer call, then
     * clears it.
     */
    public void visualize( Problem problem, VisualizerInterface visualizer )
    {
        super.visualize( problem, visualizer );
        problemVisualizationTask.setProblem( problem );
        visualizer.visualize( problemVisualizationTask );
        problemVisualizationTask.setProblem( null );
    }

    private class MyVisualizationTask extends VisualizationTask
    {
        private Problem problem = null;
        private final Color3f SLAB_COLOR = new Color3f( 0f, 102f / 256f, 102f / 256f );
        private final Color3f LINE_COLOR = new Color3f( Color.red );

        public void setProblem( Problem problem )
        {
            this.problem = problem;
        }

        /**
         * Separates the checked entity (involved but not informational) from its neighbours,
         * recomputes the uncovered segments against those neighbours, and draws them as red lines
         * at the entity's lower z.
         */
        public void visualize( VisualizationInterface visualization )
        {

            TreeSet realREnts = new TreeSet( problem.getInvolvedEntities() );
            TreeSet infoEnts = new TreeSet( problem.getForInformationEntities() );
            // Removing the information entities leaves the checked entity; if nothing is left,
            // nothing is drawn.
            realREnts.removeAll( problem.getForInformationEntities() );
            if( realREnts.isEmpty() )
            {
                return;
            }
            SEntity ent = (SEntity)realREnts.first();
            if( ent instanceof SSlab )
            {
                // Slabs are also tinted so the checked slab stands out from its neighbours.
                visualization.setColor( ent, SLAB_COLOR, .8f );
            }
            Point lower = new Point();
            ModelSearchTreePlugin.getInstance().getBounds( ent, lower, null );
            double zCoord = lower.z;
            // Uses the same neighbour set as check, so the drawn segments match the reported
            // length.
            Point[][] nonCoveredSegments = getNonCoveredSegments( ent, infoEnts );

            for( int i = 0; i < nonCoveredSegments.length; i++ )
            {
                // Footprints lie at z 0, so they are lifted to the entity's base to be drawn
                // there.
                nonCoveredSegments[i][0].z = zCoord;
                nonCoveredSegments[i][1].z = zCoord;
            }
            visualization.addLines( nonCoveredSegments, LINE_COLOR, 0, 4 );
        }
    }

    /**
     * For each opening that voids the entity, collects the opening outline segments not covered by
     * the given components within the tolerance, in opening order.
     */
    private Point[][] findNonCoveredOpeningPoints( SEntity aSpace,
                                                   Collection components,
                                                   double tolerance )
    {
        ArrayList segments = new ArrayList();
        Iterator ite = aSpace.getRelated( SVoids.class, false, SOpening.class ).iterator();
        while( ite.hasNext() )
        {
            SOpening hole = (SOpening)ite.next();
            Point[][] notCoveredSegments =
                GeomUtils.findSegmentsNotCoveredByComponents( hole, components, tolerance, tolerance );
            for( int i = 0; i < notCoveredSegments.length; i++ )
            {
                segments.add( notCoveredSegments[i] );
            }
        }
        return (Point[][])segments.toArray( new Point[segments.size()][2] );
    }

    /**
     * Evaluation needs at least one component of the entity class in the target model.
     */
    public boolean isEvaluationPossible()
    {
        if( getTargetModel().getComponentCount( getEntityClass(), true ) < 1 )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public String getIrrelevantComment()
    {
        Class[] classes =
        {getEntityClass()};
        return ConstraintUtils.getCommonIrrelevantComment( classes );
    }

    /**
     * Lists all six parameters in settings order, including the three the constructor does not
     * register.
     */
    public ConstraintParameter[] getControlParameters()
    {
        return new ConstraintParameter[] {
            cpComponent,
            cpTolerance,
            cpAccepOtherSpaces,
            cpMinimumSegmentLength,
            cpCheckSpaceGroups,
            cpIgnoredTypes};
    }

    /**
     * The listener is registered before the panel is built, and updateUi then aligns enabled
     * states and labels with the current selection.
     */
    public ConstraintSettingsPanel getSettingsPanel()
    {
        cpComponent.getSettingParameterPanel().addConstraintParameterChangedListener( this );
        ConstraintSettingsPanel pan = super.getSettingsPanel();
        updateUi();
        return pan;
    }

    /**
     * Enables the panel that fits the selection (space groups for spaces, ignored types for slabs)
     * and disables the other. It relabels the shared accept flag both on screen and on the
     * parameter itself.
     */
    private void updateUi()
    {
        boolean isSpace = cpComponent.getEnumValue().getSelectedItem().equals( SSpace.class );

        ConstraintParameterSettingPanel enabledPanel =
            isSpace ? cpCheckSpaceGroups.getSettingParameterPanel() :
                      cpIgnoredTypes.getSettingParameterPanel();
        enabledPanel.setEnabled( true );

        ConstraintParameterSettingPanel disabledPanel =
            !isSpace ? cpCheckSpaceGroups.getSettingParameterPanel() :
                       cpIgnoredTypes.getSettingParameterPanel();
        disabledPanel.setEnabled( false );

        LocalizedString name = isSpace ? acceptAnotherSpacesName : acceptOtherSlabsName;
        LocalizedString desc = isSpace ? acceptAnotherSpacesDesc : acceptOtherSlabsDesc;

        // Assumes the flag's name component is a JLabel.
        JLabel cb = (JLabel)cpAccepOtherSpaces.getSettingParameterPanel().getNameComponent();
        cb.setText( name.getValue() );
        cb.setToolTipText( desc.getValue() );

        cpAccepOtherSpaces.setDisplayName( name );
        cpAccepOtherSpaces.setDisplayDescription( desc );
    }

    /**
     * Only changes to the component selection trigger a UI refresh.
     */
    public void parameterChanged( ParameterChangedEvent e )
    {
        ConstraintParameter cp = ( (ConstraintParameterSettingPanel)e.getSource() ).getParameter();
        if( cp == cpComponent )
        {
            updateUi();
        }
    }

    /**
     * Per-entity cache of the z extent, the opening footprints and the neighbour decisions.
     * Entries are filled lazily and live until preCheck clears the enclosing map.
     */
    class FootprintDescriptor
    {

        SEntity entity = null;
        Point[][] openingFPs;
        double[] span = null;
        SortedSet neighbours = null;
        SortedSet nonNeighbours = null;

        FootprintDescriptor( SEntity entity )
        {
            super();
            this.entity = entity;
        }

        /**
         * Computed once from the scene model bounds as {lower z, upper z}; a lower value above the
         * upper one signals an unusable extent to the slab neighbour search.
         */
        double[] getZSpan()
        {
            if( span == null )
            {
                span = new double[2];
                Point lower = new Point();
                Point upper = new Point();
                Java3dPlugin.getInstance().getSceneModel().getBounds( entity, lower, upper );
                span[0] = lower.z;
                span[1] = upper.z;
            }
            return span;
        }

        /**
         * Combines the footprints of voiding openings with the inner curves of the extrusion
         * profile. The curves are moved to global coordinates and flattened to z 0 so they compare
         * with footprints. The result is cached.
         */
        Point[][] getOpeningFootPrints()
        {
            if( openingFPs == null )
            {
                SortedSet voids = entity.getRelated( SVoids.class, false, SOpening.class );
                Point[][] holes = new Point[0][];
                Extrusion geometry = (Extrusion)entity.getGeometry( Extrusion.class );
                if( geometry != null )
                {
                    holes = geometry.profile.getInnerCurves();
                }
                // A profile may report no inner curves, which is treated like an empty list.
                if( holes == null )
                {
                    holes = new Point[0][];
                }
                ArrayList profiles = new ArrayList( voids.size() + holes.length );

                Iterator iter = voids.iterator();
                while( iter.hasNext() )
                {
                    SOpening opening = (SOpening)iter.next();
                    profiles.add( LayoutPlugin.getFootprintCopy( opening ) );
                }

                TransformationMatrix tm = null;
                for( int i = 0; i < holes.length; i++ )
                {
                    // The global transformation is fetched only when at least one inner curve
                    // needs it.
                    if( tm == null )
                    {
                        tm = entity.getGlobalTransformation();
                    }
                    Point[] hole = holes[i];
                    Point[] transformedHole = new Point[hole.length];
                    profiles.add( transformedHole );
                    for( int j = 0; j < hole.length; j++ )
                    {
                        Point point = new Point( hole[j] );
                        tm.transform( point );
                        point.z = 0;
                        transformedHole[j] = point;
                    }
                }
                openingFPs = (Point[][])profiles.toArray( new Point[profiles.size()][] );
            }
            return openingFPs;
        }

        /**
         * The neighbour set is created on first use.
         */
        void addNeighbour( SEntity neighbour )
        {
            if( neighbours == null )
            {
                neighbours = new TreeSet();
            }
            neighbours.add( neighbour );
        }

        void addNonNeighbour( SEntity neighbour )
        {
            if( nonNeighbours == null )
            {
                nonNeighbours = new TreeSet();
            }
            nonNeighbours.add( neighbour );
        }

        /**
         * Symmetric lookup: either side having recorded the other counts. Querying creates the
         * neighbour's descriptor if it does not exist yet.
         */
        boolean isNeighbour( SEntity neighbour )
        {
            boolean is = ( ( neighbours != null ) ? neighbours.contains( neighbour ) : false );
            FootprintDescriptor reverse = getFootPrintDescriptor( neighbour );
            boolean reverseIs = ( ( reverse.neighbours != null ) ? reverse.neighbours.contains( entity ) : false );
            return is || reverseIs;
        }

        /**
         * Same two-way rule as isNeighbour, applied to the negative cache.
         */
        boolean isNonNeighbour( SEntity neighbour )
        {
            boolean is = ( ( nonNeighbours != null ) ? nonNeighbours.contains( neighbour ) : false );
            FootprintDescriptor reverse = getFootPrintDescriptor( neighbour );
            boolean reverseIs = ( ( reverse.nonNeighbours != null ) ? reverse.nonNeighbours.contains( entity ) : false );
            return is || reverseIs;
        }
    }

    /**
     * Index of the only column of the ignored-types table.
     */
    static final private int TYPE_COLUMN = 0;

    /**
     * A requested enable is turned into a disable unless spaces are selected, so the flag can be
     * enabled only for spaces whoever calls setEnabled.
     */
    private class CheckSpaceGroupsParameterSettingPanel extends BooleanParameterSettingPanel
    {

        public CheckSpaceGroupsParameterSettingPanel( ConstraintParameter parameter )
        {
            super( parameter );
        }

        public void setEnabled( boolean enabled )
        {
            if( enabled )
            {
                enabled = false;
                if( cpComponent.getEnumValue().getSelectedItem().equals(
                    SSpace.class ) )
                {
                    enabled = true;
                }
            }
            super.setEnabled( enabled );
        }
    }

    /**
     * Same rule as the space-group panel, but the table can be enabled only while slabs are
     * selected.
     */
    private class SkippedTypesParameterSettingPanel extends TableParameterSettingPanel
    {

        public SkippedTypesParameterSettingPanel( TableParameter parameter )
        {
            super( parameter );
        }

        public void setEnabled( boolean enabled )
        {
            if( enabled )
            {
                enabled = false;
                if( cpComponent.getEnumValue().getSelectedItem().equals(
                    SSlab.class ) )
                {
                    enabled = true;
                }
            }
            super.setEnabled( enabled );
        }
    }
}
