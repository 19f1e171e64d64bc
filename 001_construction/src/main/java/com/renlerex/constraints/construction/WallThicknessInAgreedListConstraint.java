package com.renlerex.constraints.construction;

import com.renlerex.sae.greenox.DefaultConstraint;
import com.renlerex.sae.greenox.LengthMeasureParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.greenox.TableParameter;
import com.renlerex.sae.greenox.TableParameterSettingPanel;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.Model;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SType;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.ui.ComponentParameter;
import com.renlerex.sae.util.LocalizedString;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A constraint class that checks walls, slabs and roofs so that their thickness matches their
 * construction type. <br>
 *
 * See {@link DefaultConstraint} for general information about constraint implementation.
 */
public class WallThicknessInAgreedListConstraint
	extends DefaultConstraint
{
	/**
	 * Update this if you change serialized fields.
	 */
	final static long serialVersionUID = 1956690182168682281L;

	private static LocalizedString constraintName = new LocalizedString(
		"en", "Component's Thickness Must Match Its Construction Type"); //$NON-NLS-1$
	static {
		constraintName.addValue( "fi", //$NON-NLS-1$
			"Komponenteilla pit\u00E4\u00E4 olla niiden rakennetyypeille sovittu paksuus"); //$NON-NLS-1$
	}
	private static LocalizedString constraintDescription = new LocalizedString(
		"en", //$NON-NLS-1$
		"This rule checks that the thickness of construction types is consistent with an agreed list. Applies for walls, slabs and roofs."); //$NON-NLS-1$
	static {
		constraintDescription.addValue(
			"fi", //$NON-NLS-1$
			"T\u00E4m\u00E4 s\u00E4\u00E4nt\u00F6 tarkastaa, ett\u00E4 komponenteilla on sama paksuus kuin mik\u00E4 on sovittu niiden k\u00E4ytt\u00E4mille rakennetyypeille."); //$NON-NLS-1$
	}
	private static LocalizedString componentTypeDisplayName = new LocalizedString(
		"en", "Component"); //$NON-NLS-1$
	static {
		componentTypeDisplayName.addValue("fi", "Komponenttityyppi"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString componentTypeDescription = new LocalizedString(
		"en", "The component type to check"); //$NON-NLS-1$
	static {
		componentTypeDescription.addValue(
			"fi", "Tarkastettava komponenttityyppi"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString tpDisplayName = new LocalizedString(
		"en", "Thickness for Each Construction Type"); //$NON-NLS-1$
	static {
		tpDisplayName.addValue("fi", "Rakennetyyppien paksuus"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString tpDescription = new LocalizedString(
		"en", //$NON-NLS-1$
		"This table contains all allowed construction types (as specified in a project) and the thickness for each of the construction types. Asterisk (*) can be used as a wild card character in space type."); //$NON-NLS-1$
	static {
		tpDescription.addValue(
			"fi", //$NON-NLS-1$
			"T\u00E4m\u00E4 taulukko sis\u00E4lt\u00E4\u00E4 kaikki projektissa sallitut rakennetyypit ja niiden paksuudet. T\u00E4hti tyypin nimess\u00E4 (*) tarkoittaa nollaa tai useampaa merkki\u00E4."); //$NON-NLS-1$
	}
	private static LocalizedString columnNameConstructionType = new LocalizedString(
		"en", "Construction Type"); //$NON-NLS-1$
	static {
		columnNameConstructionType.addValue("fi", "Rakennetyyppi"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString columnNameThickness = new LocalizedString(
		"en", "Thickness"); //$NON-NLS-1$
	static {
		columnNameThickness.addValue("fi", "Paksuus"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString precDisplayName = new LocalizedString(
		"en", "Tolerance"); //$NON-NLS-1$
	static {
		precDisplayName.addValue("fi", "Toleranssi"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString precDescription = new LocalizedString(
		"en", "The tolerance for checking the thickness of the construction types."); //$NON-NLS-1$
	static {
		precDescription.addValue(
			"fi", //$NON-NLS-1$
			"Rakennetyyppien paksuuden tarkastamisessa k\u00E4ytetty toleranssi."); //$NON-NLS-1$
	}
	private static LocalizedString irrelevantComment = new LocalizedString(
		"en", "The model does not contain any {0} components"); //$NON-NLS-1$
	static {
		irrelevantComment.addValue("fi", "Mallissa ei ole yht\u00E4\u00E4n {0} komponenttia"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString issueNoTypeName = new LocalizedString(
		"en", "No construction type components"); //$NON-NLS-1$
	static {
		issueNoTypeName.addValue("fi", "Ei rakennetyyppi\u00E4"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString issueNoTypeDesc = new LocalizedString(
		"en", "Components do not have construction types."); //$NON-NLS-1$
	static {
		issueNoTypeDesc.addValue("fi", "Komponenteilla ei ole rakennetyyppi\u00E4."); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString issueNotInTheListName = new LocalizedString(
		"en", "{0}"); //$NON-NLS-1$
	static {
		issueNotInTheListName.addValue("fi", "{0}"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString issueNotInTheListDesc = new LocalizedString(
		"en", "{0} is not in the list."); //$NON-NLS-1$
	static {
		issueNotInTheListDesc.addValue(
			"fi", //$NON-NLS-1$
			"Rakennetyyppi\u00E4 {0} ei ole listassa."); //$NON-NLS-1$
	}
	private static LocalizedString issueName = new LocalizedString(
		"en", "{0} [{1}], thickness {3}"); //$NON-NLS-1$
	static {
		issueName.addValue("fi", "{0} [{1}], paksuus {3}"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString issueComment = new LocalizedString(
		"en", "Several {0} components with the construction type [{1}] have a thickness of {3}. Thickness should be {2} +/- {4}."); //$NON-NLS-1$
	static {
		issueComment.addValue(
			"fi", //$NON-NLS-1$
			"{0}komponenttien joiden rakennetyyppi on [{1}] paksuus on {3}. Paksuuden pit\u00E4isi olla {2} +/- {4}."); //$NON-NLS-1$
	}
	private static LocalizedString catNoType = new LocalizedString(
		"en", "No construction type"); //$NON-NLS-1$
	static {
		catNoType.addValue("fi", "Ei rakennetyyppi\u00E4"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString catNotInTheList = new LocalizedString(
		"en", "Undefined construction type"); //$NON-NLS-1$
	static {
		catNotInTheList.addValue("fi", "M\u00E4\u00E4rittelem\u00E4t\u00F6n rakennetyyppi"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString categoryName = new LocalizedString(
		"en", "{0} [{1}]"); //$NON-NLS-1$
	static {
		categoryName.addValue("fi", "{0} [{1}]"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	private static LocalizedString newType = new LocalizedString(
		"en", "<New type>"); //$NON-NLS-1$
	static {
		newType.addValue("fi", "<Uusi tyyppi>"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	Vector componentTypes = new Vector();
	ComponentParameter componentType =
		new ComponentParameter( "Component", //$NON-NLS-1$ Is used as a unique ID and should not be changed!
			componentTypeDisplayName,
			componentTypeDescription,
			componentTypes,
			this );
	LengthMeasureParameter prec =
		new LengthMeasureParameter(
			"Tolerance", //$NON-NLS-1$ Is used as a unique ID and should not be changed!
			precDisplayName, precDescription,
			new Double( 1 ) );
	LocalizedString[] columnNames =
		{ columnNameConstructionType, columnNameThickness };

	/**
	 * Column 0 holds the construction type and column 1 the thickness, in the order of
	 * columnNames.
	 */
	private TableParameter tp =
		new TableParameter( "thicknessList", //$NON-NLS-1$
			tpDisplayName,
			tpDescription,
			columnNames );
	/** This variable tells, which version of class has been saved to the file.<br>
	* Value 0 means version saved before the real versioning was introduced.
	*/
	public int versionInStream = 1;

	/** Sets a class filtering for this constraint. It determines, which
	 * model components this constraint checks.
	 * @param entityClass has to be a subclass of SEntity.
	 */
	public void setSelectedClass( Object entityClass )
	{
		componentType.getEnumValue().setSelectedItem( entityClass );
	}
	/**
	 * Sets a new data for table parameter.
	 * @param data
	 */
	public void setData( Object[][] data )
	{
		// Each row must be {type String, thickness Double or numeric String}, since the lookups
		// read the cells by index 0 and 1.
		tp.getTableModel().setDataVector( data, columnNames );
	}
	public void setPrec( double d )
	{
		prec.setValue( new Double( d ) );
	}
	/** Creates a new WallThicknessInAgreedListConstraint. */
	public WallThicknessInAgreedListConstraint()
	{
		this.addControlParameter( componentType );
		this.addControlParameter( tp );
		this.addControlParameter( prec );
		this.setEntityClass( SWall.class );
		this.setName( constraintName );
		this.setExplanation( constraintDescription );
		this.setAuthor( "Example Vendor, Inc" ); //$NON-NLS-1$
		componentTypes.add( SWall.class );
		componentTypes.add( SSlab.class );
		componentTypes.add( SRoof.class );
		// SWall is selected to agree with setEntityClass(SWall.class) above. SWall, SSlab and
		// SRoof are the only classes added to componentTypes.
		componentType.getEnumValue().setSelectedItem( SWall.class );
		Object[][] data =
			{
				{ "<Your Type 1>", new Double( 300 ) }, //$NON-NLS-1$
				{ "<Your Type 2>", new Double( 300 ) }, //$NON-NLS-1$
		};
		tp.getTableModel().setDataVector( data, columnNames );
		initUiComponents();

	}
	private void initUiComponents()
	{

		// Column 1, the thickness, is given the LengthFormat class in the table model.
		tp.getTableModel().setColumnClass(
			1,
			com.renlerex.saf.plugins.unitsettingplugin.LengthFormat.class );
		TableParameterSettingPanel setPan = new TableParameterSettingPanel( tp )
		{
			/** Adds a new row to the table. */
			public void addRow()
			{
				// New rows start as "<New type>" with thickness 0, keeping type at index 0 and
				// thickness at index 1 as every lookup expects.
				Vector addedRow = new Vector();
				addedRow.add( 0, newType.getValue() );
				addedRow.add( 1, new Double( 0 ) );
				( ( TableParameter )parameter ).getTableModel().addRow( addedRow );
				notifyParameterChange();
			}
		};
		tp.setSettingParameterPanel( setPan );

	}
	private void readObject( ObjectInputStream ois ) throws ClassNotFoundException,
		IOException
	{
		// These names must match the serialized field names. Renaming tp, componentTypes,
		// componentType, prec or versionInStream stops saved rules from loading those values.
		ObjectInputStream.GetField gf = ois.readFields();
		tp = ( TableParameter )gf.get( "tp", null ); //$NON-NLS-1$
		componentTypes = ( Vector )gf.get( "componentTypes", null ); //$NON-NLS-1$
		componentType = ( ComponentParameter )gf.get( "componentType", null ); //$NON-NLS-1$
		// The stored prec may be absent or of another class. Only a LengthMeasureParameter is
		// kept; otherwise the tolerance starts again at 1 with the same "Tolerance" ID.
		Object testClass = gf.get( "prec", null ); //$NON-NLS-1$
		if( testClass instanceof LengthMeasureParameter )
		{
			prec = ( LengthMeasureParameter )gf.get( "prec", null ); //$NON-NLS-1$
		} else
		{
			prec =
				new LengthMeasureParameter(
					"Tolerance", //$NON-NLS-1$ Is used as a unique ID and should not be
								// changed!
					precDisplayName, precDescription, new Double( 1 ) );
		}
		versionInStream = gf.get( "versionInStream", 0 ); //$NON-NLS-1$
		// Streams without a versionInStream field read it as 0. Their thickness cells are scaled
		// by 1000 once, and the version is then set to 1 so the data is never scaled twice; for
		// example, a stored "0.3" or 0.3 becomes 300.0.
		if( versionInStream < 1 )
		{
			// versioning the table in old versions.
			int rowCount = tp.getTableModel().getRowCount();
			for( int i = 0; i < rowCount; i++ )
			{
				Double val = null;
				Object test = tp.getTableModel().getValueAt( i, 1 );
				if( test instanceof Double )
				{
					val = ( Double )test;
				} else if( test instanceof String )
				{
					try
					{
						val = new Double( Double.parseDouble( ( String )test ) );
					} catch( Exception e )
					{
						e.printStackTrace();
						val = new Double( 0 );
					}
				} else
				{
					// A cell that is neither a Double nor a String counts as 0 before scaling.
					val = new Double( 0 );
				}
				val = new Double( val.doubleValue() * 1000 );
				tp.getTableModel().setValueAt( val, i, 1 );
			}
			versionInStream = 1;
		}
		columnNames = new LocalizedString[] { columnNameConstructionType, columnNameThickness };
		// The table read from the stream gets its thickness column class and setting panel again,
		// as in the constructor.
		initUiComponents();
	}

	/**
	 *
	 * @see com.renlerex.sae.greenox.Constraint#getVersion()
	 */
	public String getVersion()
	{
		return "1.2.1"; //$NON-NLS-1$
	}
	/**
	 * @see com.renlerex.sae.greenox.Constraint#getReleaseDate()
	 */
	public String getReleaseDate()
	{
		return "23.06.2004"; //$NON-NLS-1$
	}
	/**
	 * @see com.renlerex.sae.greenox.Constraint#getAuthorTag()
	 */
	public String getAuthorTag()
	{
		return "SOL"; //$NON-NLS-1$
	}
	public String getConstraintUID()
	{
		return "10"; //$NON-NLS-1$
	}
	/**
	 * The check passes if any row matching the type lies within tolerance, with the bound
	 * included. With rows 300 and 250 both matching and tolerance 1, thicknesses 299, 301 and 251
	 * pass, and 302 fails.
	 */
	private boolean isDoubleInTheList( List list, Double value, String type )
	{
		Iterator iter = list.iterator();
		while( iter.hasNext() )
		{
			Vector vecthick = ( Vector )iter.next();
			Double listValue = null;
			String typeInList = ( ( String )vecthick.elementAt( 0 ) ).trim();
			// compares componenttypes by using wildcards
			if( ConstraintUtils.isValueIncluded( typeInList, type, false ) )
			{
				// Thickness cells may hold a String instead of a Double and are parsed here. Text
				// that is not a number makes new Double throw NumberFormatException.
				if( vecthick.elementAt( 1 ).getClass().getName() == "java.lang.String" ) //$NON-NLS-1$
				{
					listValue = new Double( ( String )vecthick.elementAt( 1 ) );
				} else
				{
					listValue = ( Double )vecthick.elementAt( 1 );
				}
				double calcValue = Math.abs( listValue.doubleValue() - value.doubleValue() );
				if( calcValue <= prec.getDoubleValue() )
				{
					return true;
				}
			}
		}
		return false;
	}
	private double getDoublefromTheList( List list, String type )
	{
		Double value = null;
		// An exact row, compared trimmed and ignoring case, wins over wildcard rows. Without one,
		// the first wildcard match in table order gives the expected thickness. For example, rows
		// "W*" 300 and "w1" 250 give 250 for type "W1".
		Iterator iter = list.iterator();
		// Identical types must be checked first.
		while( iter.hasNext() )
		{
			Vector vecthick = ( Vector )iter.next();
			String typeInList = ( ( String )vecthick.elementAt( 0 ) ).trim();
			if( !typeInList.equalsIgnoreCase( type ) )
			{
				continue;
			}
			if( vecthick.elementAt( 1 ).getClass().getName() == "java.lang.String" ) //$NON-NLS-1$
			{
				value = new Double( ( String )vecthick.elementAt( 1 ) );
			} else
			{
				value = ( Double )vecthick.elementAt( 1 );
			}
			break;
		}
		if( value == null )
		{
			iter = list.iterator();
			// compares component types by using wildcards
			while( iter.hasNext() )
			{
				Vector vecthick = ( Vector )iter.next();
				String typeInList = ( ( String )vecthick.elementAt( 0 ) ).trim();
				if( ConstraintUtils.isValueIncluded( typeInList, type, false ) )
				{
					if( vecthick.elementAt( 1 ).getClass().getName() == "java.lang.String" ) //$NON-NLS-1$
					{
						value = new Double( ( String )vecthick.elementAt( 1 ) );
					} else
					{
						value = ( Double )vecthick.elementAt( 1 );
					}
					break;
				}
			}
		}
		return value;
	}
	/** Tells whether the type matches any construction type in the list. */
	private boolean isTypeInTheList( List list, String type )
	{
		Iterator iter = list.iterator();
		// compares componenttypes by using wildcards
		while( iter.hasNext() )
		{
			Vector vecthick = ( Vector )iter.next();
			String typeInList = ( ( String )vecthick.elementAt( 0 ) ).trim();
			if( ConstraintUtils.isValueIncluded( typeInList, type, false ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if the constraint can be evaluated for the target model.
	 * <p>
	 * An example of such constraint evaluation: a constraint that checks whether all spaces in the
	 * model are properly classified. If there are no spaces in the model, there is no point to
	 * proceed with checking the spaces.
	 * </p>
	 *
	 * @return True if the constraint evaluation is possible. False, otherwise.
	 * @see com.renlerex.sae.greenox.DefaultConstraint#check(com.renlerex.sae.redox.Entity)
	 * @see com.renlerex.sae.greenox.Constraint#getIrrelevantComment()
	 *      Constraints cannot rely only on regular input object iteration (i.e.,
	 *      {@link #check(Entity)}), if invalid input causes exceptions. Instead, they must check
	 *      after the input objects have been iterated, whether the model contains any input
	 *      objects.
	 *      <p>
	 *      The need for this method is related to the model broker functionality and how it uses
	 *      the check methods internally. When the model broker browser pane is opened in the
	 *      application, a model broker call is internally made. This model broker call often
	 *      causes only the SEntity layer to be built (because that is sufficient), and no lower
	 *      layers are used; otherwise, opening the browser pane would often be slow. Note that the
	 *      model broker call does not trigger any constraints. The model broker call itself is
	 *      made by iterating the model to obtain information about a certain SEntity class and its
	 *      attributes.
	 *      </p>
	 */
	public boolean isEvaluationPossible()
	{
		Model model = getTargetModel();
		int count = model.getComponentCount( getEntityClass(), true );
		// If the model has no components of the entity class, the rule is not evaluated and
		// getIrrelevantComment names that class instead.
		if( count == 0 )
		{
			return false;

		} else
			return true;
	}
	/**
	 * Returns a comment that is accessible in model browser when the constraint evaluation is
	 * irrelevant.
	 * <p>
	 * An example of such constraint evaluation: a constraint that checks whether all spaces in the
	 * model are properly classified. If there are no spaces in the model, there is no point to
	 * proceed with checking the spaces. So in this constraint's getIrrelevantComment() method,
	 * something like "No spaces in model" is returned.
	 * </p>
	 *
	 * @see com.renlerex.sae.greenox.DefaultConstraint#check(com.renlerex.sae.redox.Entity)
	 * @see com.renlerex.sae.greenox.Constraint#isEvaluationPossible()
	 *      Constraints cannot rely only on regular input object iteration (i.e.,
	 *      {@link #check(Entity)}), if invalid input causes exceptions. Instead, they must check
	 *      after the input objects have been iterated, whether the model contains any input
	 *      objects.
	 *      <p>
	 *      The need for this method is related to the model broker functionality and how it uses
	 *      the check methods internally. When the model broker browser pane is opened in the
	 *      application, a model broker call is internally made. This model broker call often
	 *      causes only the SEntity layer to be built (because that is sufficient), and no lower
	 *      layers are used; otherwise, opening the browser pane would often be slow. Note that the
	 *      model broker call does not trigger any constraints. The model broker call itself is
	 *      made by iterating the model to obtain information about a certain SEntity class and its
	 *      attributes.
	 *      </p>
	 */
	public String getIrrelevantComment()
	{
		String[] args = { SEntity.getLocalizedClassName( getEntityClass() ) };
		return MessageFormat.format( irrelevantComment.getValue(), args );
	}

	/**
	 * Extracts the component "thickness" for all arguments of type SWall, SRoof and SSlab.
	 * @param entity Entity.
	 * @return Double thickness of entity. Thickness is get in model units
	 */

	public Double getThickness( Entity entity )
	{

		// An entity that is none of SWall, SRoof or SSlab keeps thickness 0.
		double thick = 0;
		if( entity instanceof SWall )
		{
			thick = ( ( SWall )entity ).thickness.getDoubleValue();
		} else if( entity instanceof SRoof )
		{
			thick = ( ( SRoof )entity ).thickness.getDoubleValue();
		} else if( entity instanceof SSlab )
		{
			thick = ( ( SSlab )entity ).thickness.getDoubleValue();
		}
		com.renlerex.saf.plugins.unitsettingplugin.LengthFormat lForm =
			com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin.getInstance()
				.getLengthFormat();
		try
		{
			// Formatting and parsing back rounds the thickness to what the current length format
			// shows, so the comparison and the problem key use the displayed value. If parsing
			// fails, the raw value is returned.
			return lForm.parse( lForm.format( thick ) );
		} catch( com.renlerex.saf.plugins.unitsettingplugin.ParseException e )
		{
			e.printStackTrace();
		} catch( Exception e )
		{
			e.printStackTrace();
		}
		return new Double( thick );
	}

	public void check( Entity entity )
	{
		String probKey;
		String catKey;
		com.renlerex.saf.plugins.unitsettingplugin.LengthFormat form =
			com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin.getInstance()
				.getLengthFormat();
		Double thickness = getThickness( entity ); //thickness of the component

		// Checking, if the type have been determined.
		// If the type is found, it is checked also if the type is at the list
		SType entityType = ( SType )( ( SEntity )entity ).type.getValue();
		if( entityType != null )
		{
			// Both the model type code and the table entries are trimmed, so surrounding spaces do
			// not affect matching.
			String type = entityType.code.getStringValue().trim();
			// A type that matches no row, even by wildcard, is reported as not in the list and is
			// not checked for thickness.
			if( isTypeInTheList( tp.getTableModel().getDataVector(), type ) )
			{
				Double val = null;

				if( thickness != null )
					val = thickness;

				// checking, if the thickness is at the list
				if( thickness == null
					|| !isDoubleInTheList( tp.getTableModel().getDataVector(), val, type ) )
				{

					// Components of the same class, type and displayed thickness produce the same
					// key.
					probKey =
						SEntity.getLocalizedClassName( entity.getClass() )
							+ "_" + type + //$NON-NLS-1$
							"_" + form.format( val ); //$NON-NLS-1$
					Problem prob = createProblem( probKey );
					// getting thickness for this type from the list
					double suppValue =
						getDoublefromTheList( tp.getTableModel().getDataVector(), type );

					// The templates fix the argument order: {0} class name, {1} type, {2} expected
					// thickness, {3} actual thickness, {4} tolerance. issueName uses only {0}, {1}
					// and {3}.
					String[] args =
						{
							SEntity.getLocalizedClassName( entity.getClass() ),
							type,
							form.format( suppValue ),
							form.format( val ),
							form.format( prec.getDoubleValue() ) };

					String probName = MessageFormat.format( issueName.getValue(), args );
					prob.setName( probName );
					prob.addEntity( entity );
					String comment = MessageFormat.format( issueComment.getValue(), args );
					prob.setGeneratedComment( comment );

					// The category groups all thickness problems of one class and type, whatever
					// the thickness.
					catKey = SEntity.getLocalizedClassName( entity.getClass() ) + "_" + type; //$NON-NLS-1$
				ProblemCategory cat = getCategory(catKey);
				cat.addIssue(prob);

				String[] args3 = { SEntity.getLocalizedClassName(entity.getClass()), type };
				String catName = MessageFormat.format(categoryName.getValue(), args3);
				cat.setName(catName);
					}
			} else
			{
				// Type is not in the list.
				createNotInTheListIssue( entity, type );
			}
		} else
		{
			// No type defined for component.
			createNoTypeIssue( entity );
		}
	}

	/**
	 * Adds a new issue object to problem categories.
	 * @param ent     entity to be added to the issue object
	 */
	private void createNoTypeIssue( Entity ent )
	{
		String probKey;
		String catKey;
		// Problem construction
		probKey = "NO_TYPE"; //$NON-NLS-1$
		Problem prob = createProblem( probKey );

		String probName = issueNoTypeName.getValue();
		prob.setName( probName );
		prob.addEntity( ent );
		String comment = issueNoTypeDesc.getValue();
		prob.setGeneratedComment( comment );

		catKey = "NO_TYPE"; //$NON-NLS-1$
		ProblemCategory cat = getCategory( catKey );
		cat.addIssue( prob );

		String catName = catNoType.getValue();
		cat.setName( catName );

	}

	/**
	 * Adds a new issue object to problem categories.
	 * @param ent     entity to be added to the issue object
	 * @param type    type to be used in descriptions
	 */
	private void createNotInTheListIssue( Entity ent, String type )
	{
		String probKey;
		String catKey;

		//Adds the type also to the probKey.
		probKey = "NOT_IN_THE_LIST" + type; //$NON-NLS-1$
		Problem prob = createProblem( probKey );

		String[] args = { type };
		String probName = MessageFormat.format( issueNotInTheListName.getValue(), args );
		prob.setName( probName );
		prob.addEntity( ent );
		String comment = MessageFormat.format( issueNotInTheListDesc.getValue(), args );
		prob.setGeneratedComment( comment );

		catKey = "NOT_IN_THE_LIST"; //$NON-NLS-1$
		ProblemCategory cat = getCategory( catKey );
		cat.addIssue( prob );

		String catName = catNotInTheList.getValue();
		cat.setName( catName );
	}

	/** Returns table of the control parameters of the constraint. Note that this
	 *  returned array contains only those control parameters which have been
	 *  added to this class by using addControlParameter -method. The array
	 *  should contain the same entries as the protected vector "control
	 *  parameters" of this class.
	 *  @return Parameters that control the check of this constraint.
	 */
	public com.renlerex.sae.greenox.ConstraintParameter[] getControlParameters()
	{
		// The order is the same as the addControlParameter calls in the constructor.
		return new com.renlerex.sae.greenox.ConstraintParameter[] { componentType, tp, prec };
	}
}
