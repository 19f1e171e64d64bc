/*
 * Checks construction models for structural and data-quality issues and files each finding as a
 * Problem under a per-topic ProblemCategory. The topics are the project/site/building/storey
 * hierarchy, storey containment of elements and spaces, storey names and elevations, empty
 * storeys, layer thickness, doors and windows relative to walls and openings, door direction and
 * operation type, polygon counts, space boundaries, site geometry and duplicate IFC GUIDs.
 * initEntityFilter and collectComponentsFromModelWithFilter decide which entities reach check,
 * which inspects one entity at a time. preCheck builds the per-model map and raises model-level
 * issues, and postCheck turns the GUIDs gathered during check into issues. The map and the
 * isMultiModel flag are shared by all these steps, and getCategoryAndKey uses the flag to nest
 * categories under one category per model.
 */
package com.renlerex.constraints.construction;

import com.renlerex.sae.geometry.BoundaryRepresentation;
import com.renlerex.sae.geometry.GEntity;
import com.renlerex.sae.geometry.GeomUtils;
import com.renlerex.sae.geometry.Point;
import com.renlerex.sae.geometry.RotatingCalipers;
import com.renlerex.sae.greenox.BooleanParameter;
import com.renlerex.sae.greenox.ConstraintParameter;
import com.renlerex.sae.greenox.ConstraintParameterSettingPanel;
import com.renlerex.sae.greenox.ConstraintSettingsPanel;
import com.renlerex.sae.greenox.DecisionState;
import com.renlerex.sae.greenox.EnumerationParameter;
import com.renlerex.sae.greenox.IntegerParameter;
import com.renlerex.sae.greenox.Problem;
import com.renlerex.sae.greenox.ProblemCategory;
import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.redox.EntityFilterInterface;
import com.renlerex.sae.redox.IssueSeverity;
import com.renlerex.sae.renlerex.SBoundedBy;
import com.renlerex.sae.renlerex.SContains;
import com.renlerex.sae.renlerex.SDecomposes;
import com.renlerex.sae.renlerex.SEntity;
import com.renlerex.sae.renlerex.SFills;
import com.renlerex.sae.renlerex.SProvides;
import com.renlerex.sae.renlerex.SVoids;
import com.renlerex.sae.renlerex.UserInput;
import com.renlerex.sae.renlerex.construction.DoorOperationType;
import com.renlerex.sae.renlerex.construction.SBuilding;
import com.renlerex.sae.renlerex.construction.SBuildingStorey;
import com.renlerex.sae.renlerex.construction.SCompartment;
import com.renlerex.sae.renlerex.construction.SDoor;
import com.renlerex.sae.renlerex.construction.SElement;
import com.renlerex.sae.renlerex.construction.SMaterial;
import com.renlerex.sae.renlerex.construction.SModel;
import com.renlerex.sae.renlerex.construction.SOpening;
import com.renlerex.sae.renlerex.construction.SProject;
import com.renlerex.sae.renlerex.construction.SRoof;
import com.renlerex.sae.renlerex.construction.SSite;
import com.renlerex.sae.renlerex.construction.SSlab;
import com.renlerex.sae.renlerex.construction.SSpace;
import com.renlerex.sae.renlerex.construction.SSpaceBoundary;
import com.renlerex.sae.renlerex.construction.SWall;
import com.renlerex.sae.renlerex.construction.SWindow;
import com.renlerex.sae.renlerex.construction.util.ConstructionUtils;
import com.renlerex.sae.renlerex.construction.util.QtoUtils;
import com.renlerex.sae.ui.ParameterChangedEvent;
import com.renlerex.sae.ui.ParameterChangedListener;
import com.renlerex.sae.ui.Ui;
import com.renlerex.sae.util.Utils;
import com.renlerex.saf.plugins.checkingplugin.rule.DefaultRule;
import com.renlerex.saf.plugins.checkingplugin.rule.utils.DisciplineFilter;
import com.renlerex.saf.plugins.layoutplugin.LayoutPlugin;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;
import com.renlerex.saf.plugins.unitsettingplugin.AreaFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthFormat;
import com.renlerex.saf.plugins.unitsettingplugin.LengthUnitType;
import com.renlerex.saf.plugins.unitsettingplugin.UnitSettingPlugin;
import com.renlerex.saf.plugins.visualizationplugin.VisualizerInterface;
import com.renlerex.saf.plugins.visualizationplugin.entities.LineArrayEntity;
import com.renlerex.saf.plugins.visualizationplugin.tasks.VisualizationEntityTask;

import java.awt.Component;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A single checking rule whose enabled options are BooleanParameter, IntegerParameter and
 * EnumerationParameter fields. Each check method reads those options at call time, so changing a
 * setting affects the next run without any other state to reset.
 */
public class ModelArchitectureConstraint
    extends DefaultRule
    implements ParameterChangedListener, EntityFilterInterface
{
    static final long serialVersionUID = 4715157864080714241L;

    /**
     * These keys serve both as category keys and as resource-key prefixes; getCategoryAndKey
     * appends "Cat" to find the category title, so NO_BUILDING looks up "NoBuildingCat".
     */
    private static final String NO_COMPS_IN_STO = "NoComponentsInStorey";
    private static final String NO_WALLS_IN_OPENING_COMP = "NoWallInOpeningComp";
    private static final String DOORS_AND_WALLS_IN_DIFF_STORIES = "DifferentStories";
    private static final String DOORS_WITHOUT_OPENING_DIRECTION = "DoorsWithoutOpeningDirection";
    private static final String DOORS_WITHOUT_OPERATION_TYPE = "DoorsWithoutOperationType";
    private static final String NO_BUILDING = "NoBuilding";
    private static final String MORE_THAN_ONE_PROJECT_EXISTS = "MoreThanOneProject";
    private static final String MORE_THAN_ONE_SITE_EXISTS = "MoreThanOneSite";
    private static final String NO_BUILDING_STORIES = "NoBuildingStories";
    private static final String STOREY_NOT_IN_BUILDING = "BuildingStoreyNotInBuilding";
    private static final String STOREY_IN_MULTIPLE_BUILDINGS = "StoreyInMultipleBuildings";
    private static final String COMPONENT_NOT_IN_STOREY = "ComponentNotInStorey";
    private static final String COMPONENT_IN_MULTIPLE_STOREY = "ComponentInMultipleStorey";
    private static final String SAME_NAME_STORIES = "StoriesWithSameName";
    private static final String STORIES_WITHOUT_NAME = "StoriesWithoutName";
    private static final String SAME_ELEV_STORIES = "StoriesInSameElevation";
    private static final String THICKNESS_DIFFER = "ThicknessDiffer";
    private static final String TOO_MANY_POLYGONS = "TooManyPolygons";
    private static final String SPACE_BOUNDARY_PROBLEMS = "SpaceBoundaries";
    private static final String NO_SPACE_BOUNDARIES = "NoSpaceBoundaries";
    private static final String MISSING_SPACE_BOUNDARIES = "MissingSpaceBoundaries";
    private static final String DUPLICATE_GUID = "DuplicateGuid";
    private static final String DOESSITEHAVEGEOMETRY = "DoesSiteHaveGeometry";

    // IFC check types
    private static final String IFC_UNIQUE_IN_ALL_MODELS = "IFC_UNIQUE_IN_ALL_MODELS";
    /**
     * The three selectable GUID modes; their strings are also resource keys that IfcCheckOptions
     * turns into list labels, and check and postCheck compare the selected item against them with
     * equals.
     */
    private static final String IFC_UNIQUE_IN_ONE_MODEL = "IFC_UNIQUE_IN_ONE_MODEL";
    private static final String IFC_NOT_CHECKED = "IFC_NOT_CHECKED";

    /*
     * Constraint parameters
     */
    private EnumerationParameter cpDomain = new EnumerationParameter(
            this, "cpDomain", ConstraintUtils.getDisciplines(true), true);
    /**
     * Each parameter is registered under the name passed to its constructor, which differs from
     * the field name; readObject looks stored values up by field name, such as "cpDirectRelation"
     * rather than "directRelation".
     */
    private BooleanParameter cpCheckModelHierarchy =
        new BooleanParameter(this, "cpCheckModelHierarchy");
    /**
     * When on, storeys must be directly contained in a building, and check searches storey
     * containment of components with depth 1 instead of 10.
     */
    private BooleanParameter cpDirectRelation = new BooleanParameter(this, "directRelation");
    private BooleanParameter cpCheckEmptyStoreys =
        new BooleanParameter(this, "cpCheckEmptyStoreys");
    private BooleanParameter cpCheckSameStoreyElevations =
        new BooleanParameter(this, "sameStoreyElevationCheck");
    private BooleanParameter cpCheckSameStoreyNames =
        new BooleanParameter(this, "sameStoreyNameCheck");
    private BooleanParameter cpCheckThicknesses =
        new BooleanParameter(this, "checkThicknesses");
    private BooleanParameter cpDoorsInSameStorey =
        new BooleanParameter(this, "doorsInSameStorey");
    /**
     * The limit below is compared with a strictly greater test in check, and updateUi enables its
     * input only while this box is ticked.
     */
    private BooleanParameter cpCheckPolygonNumber =
        new BooleanParameter(this, "checkPolygonNumber");
    private IntegerParameter cpPolygonNumber =
        new IntegerParameter(this, "maxPolygonNumber");
    private BooleanParameter cpCheckSpaceBoundaries =
        new BooleanParameter(this, "checkSpaceBoundaries");
    private BooleanParameter cpCheckOrphansDoorsWindows =
        new BooleanParameter(this, "orphanDoorWindowCheck");
    private BooleanParameter cpCheckDoorOpeningDirection =
        new BooleanParameter(this, "DoorOpeningDirectionCheck");
    private BooleanParameter cpOnlyOneSite = new BooleanParameter(this, "cpOnlyOneSite");
    private BooleanParameter cpSiteHasGeometry = new BooleanParameter(this, "cpSiteHasGeometry");
    /**
     * The order given here is the order of the choices offered; readObject rebuilds the same list
     * when the stored value is missing or boolean.
     */
    private EnumerationParameter cpIfcGuids =
        new EnumerationParameter(this, "ifcGUIDCheck", new String[] {IFC_NOT_CHECKED,
                IFC_UNIQUE_IN_ONE_MODEL, IFC_UNIQUE_IN_ALL_MODELS});

    /**
     * Transient, so it is null after deserialization until initEntityFilter builds it; accept
     * dereferences it and therefore depends on that call.
     */
    private transient DisciplineFilter disciplineFilter;

    // Per-model information, plus an entry for the target model when GUIDs are checked over all models
    private transient HashMap<SModel, ModelInformation> modelToInformationMap = null;

    // Whether the current check contains multiple models
    private transient boolean isMultiModel;

    /**
     * Every SEntity is a candidate; the set actually checked is narrowed by accept and by what
     * collectComponentsFromModelWithFilter gathers.
     */
    protected Class<? extends Entity> getCheckedClass() {
        // NOTE: this checks ALL entities!
        return SEntity.class;
    }

    /**
     * The rule serves as its own filter, so accept below decides which collected entities pass.
     */
    public EntityFilterInterface getEntityFilter() {
        return this;
    }

    @Override
    public void initEntityFilter() {
        // Rebuilt on every call so that the current cpDomain selection takes effect.
        disciplineFilter = new DisciplineFilter(cpDomain);

        // initialize modelToInformationMap if it has not been initialized before
        if (modelToInformationMap == null) {
            // Fetch all models from the target-model.
            SModel[] models = getTargetModel().findAll(SModel.class, Utils.ACCEPT_ALL_FILTER, false);
            // Runs only while the map is still null, for example right after deserialization, so a
            // map that already exists is kept as it is.
            prepareModelToInformationMap(models, false);
        }
    }

    @Override
    public boolean accept(Entity entity) {
        // Entities outside the selected disciplines are rejected before any type test.
        if (!disciplineFilter.accept(entity)) {
            return false;
        }

        // Space boundaries and compartments never pass, even though the space-boundary option
        // collects boundaries; getComponentsWithProblems still adds them when they belong to a
        // problem.
        return !(entity instanceof SSpaceBoundary) && !(entity instanceof SCompartment);
    }

    @Override
    protected void collectComponentsFromModelWithFilter(Collection<Entity> components) {
        // get the list of the models belonging to the target-model
        final SModel[] models = getTargetModel().findAll(SModel.class, Utils.ACCEPT_ALL_FILTER, false);

        // Each model is visited separately, and models outside the selected disciplines contribute
        // nothing.
        for (SModel m : models) {
            if (!this.disciplineFilter.accept(m)) {
                continue;
            }

            // A get without a null check; the map must hold an entry for every model returned by
            // the same findAll call, which prepareModelToInformationMap provides.
            ModelInformation mi = this.modelToInformationMap.get(m);

            if (cpCheckModelHierarchy.getBooleanValue()) {
                components.addAll(Arrays.asList(m.findAll(SBuilding.class)));
            }

            // Storeys are gathered only from models that have a building and only when at least
            // one storey-related option is on, matching the storey branch in check, which also
            // requires mi.hasBuilding.
            if (mi.hasBuilding && (cpDirectRelation.getBooleanValue() || cpCheckEmptyStoreys.getBooleanValue()
                    || cpCheckSameStoreyNames.getBooleanValue() || cpCheckSameStoreyElevations.getBooleanValue())) {
                components.addAll(Arrays.asList(m.findAll(SBuildingStorey.class)));
            }

            // The storey containment of elements and spaces is checked under these options.
            if (cpDirectRelation.getBooleanValue() || cpCheckModelHierarchy.getBooleanValue()) {
                components.addAll(Arrays.asList(m.findAll(SElement.class)));
                components.addAll(Arrays.asList(m.findAll(SSpace.class)));
            }

            // Fetched once because both the thickness option and the door/window options use the
            // walls.
            SWall[] walls = m.findAll(SWall.class);

            if (cpCheckThicknesses.getBooleanValue()) {
                components.addAll(Arrays.asList(walls));
                components.addAll(Arrays.asList(m.findAll(SSlab.class)));
                components.addAll(Arrays.asList(m.findAll(SRoof.class)));
            }

            if (cpDoorsInSameStorey.getBooleanValue() || cpCheckOrphansDoorsWindows.getBooleanValue()) {
                components.addAll(Arrays.asList(m.findAll(SWindow.class)));
                components.addAll(Arrays.asList(m.findAll(SDoor.class)));

                // For the door/window checks, walls voided by an opening that some entity fills
                // are added; the add runs once for every filled opening of the wall.
                for (SWall wall : walls) {
                    SortedSet<SOpening> openings = wall.getRelated(SVoids.class, false, SOpening.class);

                    for (SOpening opening : openings) {
                        // Walls with filled openings are checked as well
                        if (!opening.getRelated(SFills.class, false).isEmpty()) {
                            components.add(wall);
                        }
                    }
                }
            }

            // Polygon counting and every GUID mode except IFC_NOT_CHECKED need every entity of the
            // model to pass through check.
            if (cpCheckPolygonNumber.getBooleanValue() ||
                    !IFC_NOT_CHECKED.equals(cpIfcGuids.getEnumValue().getSelectedItem())) {
                components.addAll(Arrays.asList(m.findAll(SEntity.class)));
            }

            if (cpCheckSpaceBoundaries.getBooleanValue()) {
                SSpace[] spaces = m.findAll(SSpace.class);

                for (SSpace space : spaces) {
                    // Space groups are skipped here, just as check skips them when it tests
                    // boundaries.
                    if (!space.isSpaceGroup()) {
                        components.add(space);
                    }
                }

                components.addAll(Arrays.asList(m.findAll(SSpaceBoundary.class)));
            }

            if (cpCheckDoorOpeningDirection.getBooleanValue()) {
                components.addAll(Arrays.asList(m.findAll(SDoor.class)));
            }

            // Sites are gathered when either site option is on; check then tests geometry, while
            // the site count is handled in prepareModelToInformationMap.
            if (cpOnlyOneSite.getBooleanValue() || cpSiteHasGeometry.getBooleanValue()) {
                components.addAll(Arrays.asList(m.findAll(SSite.class)));
            }
        }
    }

    @Override
    public Collection<? extends Entity> getComponentsWithProblems(DecisionState state, IssueSeverity severity) {
        // Get the components that were collected from the model and filtered after it.
        HashSet<Entity> components = new HashSet<>(super.getComponentsWithProblems(state, severity));

        // Add also the entities involved in problems, even when they do not pass the entity filter.
        for (Problem problem : this.getProblems()) {
            // If a specific severity is queried for, filter the problems based on that.
            if (severity != null && severity != problem.getSeverity()) {
                continue;
            }

            Collection<Entity> entities;

            // With a state given, only entities in that state are taken; with none, every entity
            // except those marked INFORMATION is taken, such as the well-provided boundaries in
            // checkSpaceBoundaries.
            if (state != null) {
                entities = problem.getEntitiesWithState(state);
            } else {
                entities = problem.getEntitiesWithoutState(DecisionState.INFORMATION);
            }

            for (Entity entity : entities) {
                // Add all entities but not models
                if (!(entity instanceof SModel)) {
                    components.add(entity);
                }
            }
        }

        return components;
    }

    /**
     * Returns an empty string when preCheckDomains accepts the selected disciplines, which is the
     * same test isEvaluationPossible uses; otherwise it returns the shared irrelevance text for
     * those disciplines.
     */
    public String getIrrelevantComment() {
        BuildingIndustryDomains[] selectedDisciplines = ConstraintUtils.getSelectedDisciplines(cpDomain);

        if (preCheckDomains(selectedDisciplines, false)) {
            // the constraint is relevant, so there is no irrelevant comment
            return "";
        }

        // the constraint is not relevant, so return the irrelevant comment
        return ConstraintUtils.getCommonIrrelevantComment(selectedDisciplines);
    }

    @Override
    public void preCheck() {
        // Fetch all models from the target model
        SModel[] models = getTargetModel().findAll(SModel.class, Utils.ACCEPT_ALL_FILTER, false);

        // More than one model switches getCategoryAndKey to grouping categories under one category
        // per model.
        this.isMultiModel = models.length > 1;

        // Populate the model information map.
        prepareModelToInformationMap(models, true);
    }

    /**
     * Replaces any earlier map with a new one, so repeated calls never accumulate GUIDs or flags
     * from a previous run. The createIssues argument is not read; hierarchy and site issues depend
     * only on the option values.
     */
    private void prepareModelToInformationMap(SModel[] models, boolean createIssues) {
        // Record for each model whether it contains a building and building storeys,
        // and create the model hierarchy and site issues.
        this.modelToInformationMap = new HashMap<>();

        for (SModel m : models) {
            // find returning non-null means the model holds at least one building; hasStoreys is
            // computed the same way for storeys.
            boolean hasBuilding = (m.find(SBuilding.class) != null);
            boolean hasStoreys = (m.find(SBuildingStorey.class) != null);

            SProject[] projects = m.findAll(SProject.class);
            SSite[] sites = m.findAll(SSite.class);

            // With hierarchy checking on, one model can raise up to three issues here: no
            // building, no storeys, and more than one project.
            if (this.cpCheckModelHierarchy.getBooleanValue()) {
                if (!hasBuilding) {
                    createNoBuildingIssue(m);
                }

                if (!hasStoreys) {
                    createNoBuildingStoriesIssue(m);
                }

                if (projects.length > 1) {
                    createMoreThanOneProjectExistsIssue(m, projects);
                }
            }

            // Two or more sites in one model produce a single issue that lists all of them.
            if (this.cpOnlyOneSite.getBooleanValue() && sites.length > 1) {
                createMoreThanOneSiteExistsIssue(m, sites);
            }

            ModelInformation modelInformation = new ModelInformation(hasBuilding, hasStoreys);
            this.modelToInformationMap.put(m, modelInformation);
        }

        // In all-models GUID mode an extra entry keyed by the target model collects GUIDs from
        // every model; its false flags keep it out of the hierarchy logic in check.
        if (IFC_UNIQUE_IN_ALL_MODELS.equals(this.cpIfcGuids.getEnumValue().getSelectedItem())) {
            ModelInformation mi = new ModelInformation(false, false);
            this.modelToInformationMap.put(getTargetModel(), mi);
        }
    }

    /**
     * Raises an issue for a site that has no geometry; the site's id is appended so every such
     * site gets its own problem. Name and comment are filled through MessageFormat with the site
     * and model display names, and both entities are attached.
     */
    private void createSiteDoesNotHaveGeometryIssue(SSite site, SModel model) {
        CategoryAndKey category = getCategoryAndKey(model, DOESSITEHAVEGEOMETRY);

        // the key needs to be unique, so let's add entity id
        String problemKey = category.key + site.getId();
        Problem problem = this.createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(MessageFormat.format(getString("DoesSiteHaveGeometryName"),
                site.getDisplayName(), model.getDisplayName()));
        problem.setGeneratedComment(MessageFormat.format(getString("DoesSiteHaveGeometryDesc"),
                site.getDisplayName(), model.getDisplayName()));
        problem.addEntity(site);
        problem.addEntity(model);

        category.cat.addIssue(problem);
    }

    /**
     * Must run after every check call, since the duplicate sets are filled only while entities are
     * checked.
     */
    @Override
    public void postCheck() {
        // Create the duplicate GUID issues collected during the check.
        if (IFC_UNIQUE_IN_ONE_MODEL.equals(this.cpIfcGuids.getEnumValue().getSelectedItem())) {
            // In one-model mode the map holds only per-model entries, because the target-model
            // entry is added only in all-models mode, so each model reports its own duplicates
            // under its own category.
            Iterator<SModel> iter = this.modelToInformationMap.keySet().iterator();

            while (iter.hasNext()) {
                SModel m = iter.next();
                ModelInformation mi = this.modelToInformationMap.get(m);
                Iterator<String> iterator = mi.duplicateGuids.iterator();

                while (iterator.hasNext()) {
                    String guid = iterator.next();
                    createDuplicateGUIDIssue(m, false, guid);
                }
            }
        } else if (IFC_UNIQUE_IN_ALL_MODELS.equals(this.cpIfcGuids.getEnumValue().getSelectedItem())) {
            // In all-models mode only the shared entry is read, and allModels=true passes a null
            // model to getCategoryAndKey so the issues sit at the top level.
            SModel m = getTargetModel();

            ModelInformation mi = this.modelToInformationMap.get(m);
            Iterator<String> iterator = mi.duplicateGuids.iterator();

            while (iterator.hasNext()) {
                String guid = iterator.next();
                createDuplicateGUIDIssue(m, true, guid);
            }
        }
    }

    /**
     * Custom deserialization that reads fields by name without defaultReadObject, so transient
     * state stays at its default (the map null, isMultiModel false) until initEntityFilter or
     * preCheck rebuilds it. Every parameter missing from the stream is recreated with its default,
     * so stored forms written before a field existed still load.
     */
    private void readObject(java.io.ObjectInputStream ois) throws ClassNotFoundException, IOException {
        java.io.ObjectInputStream.GetField gf = ois.readFields();

        // A null read means the stream has no such field; a fresh parameter is created with the
        // same constructor name used at declaration.
        this.cpDirectRelation = (BooleanParameter) gf.get("cpDirectRelation", null);

        if (this.cpDirectRelation == null) {
            this.cpDirectRelation = new BooleanParameter(this, "directRelation");
        }

        this.cpCheckThicknesses = (BooleanParameter) gf.get("cpCheckThicknesses", null);

        if (this.cpCheckThicknesses == null) {
            this.cpCheckThicknesses = new BooleanParameter(this, "checkThicknesses");
        }

        this.cpDoorsInSameStorey = (BooleanParameter) gf.get("cpDoorsInSameStorey", null);

        if (this.cpDoorsInSameStorey == null) {
            this.cpDoorsInSameStorey = new BooleanParameter(this, "doorsInSameStorey");
        }

        this.cpCheckPolygonNumber = (BooleanParameter) gf.get("cpCheckPolygonNumber", null);

        if (this.cpCheckPolygonNumber == null) {
            this.cpCheckPolygonNumber = new BooleanParameter(this, "checkPolygonNumber");
        }

        this.cpPolygonNumber = (IntegerParameter) gf.get("cpPolygonNumber", null);

        if (this.cpPolygonNumber == null) {
            this.cpPolygonNumber = new IntegerParameter(this, "maxPolygonNumber");
        }

        this.cpCheckSpaceBoundaries = (BooleanParameter) gf.get("cpCheckSpaceBoundaries", null);

        if (this.cpCheckSpaceBoundaries == null) {
            this.cpCheckSpaceBoundaries = new BooleanParameter(this, "checkSpaceBoundaries");
        }

        this.cpCheckSameStoreyElevations = (BooleanParameter) gf.get("cpCheckSameStoreyElevations", null);

        if (this.cpCheckSameStoreyElevations == null) {
            this.cpCheckSameStoreyElevations = new BooleanParameter(this, "sameStoreyElevationCheck");
        }

        this.cpCheckSameStoreyNames = (BooleanParameter) gf.get("cpCheckSameStoreyNames", null);

        if (this.cpCheckSameStoreyNames == null) {
            this.cpCheckSameStoreyNames = new BooleanParameter(this, "sameStoreyNameCheck");
        }

        this.cpCheckOrphansDoorsWindows = (BooleanParameter) gf.get("cpCheckOrphansDoorsWindows", null);

        if (this.cpCheckOrphansDoorsWindows == null) {
            this.cpCheckOrphansDoorsWindows = new BooleanParameter(this, "orphanDoorWindowCheck");
        }

        this.cpCheckDoorOpeningDirection = (BooleanParameter) gf.get("cpCheckDoorOpeningDirection", null);

        if (this.cpCheckDoorOpeningDirection == null) {
            this.cpCheckDoorOpeningDirection = new BooleanParameter(this, "DoorOpeningDirectionCheck");
        }

        this.cpOnlyOneSite = (BooleanParameter) gf.get("cpOnlyOneSite", null);

        if (this.cpOnlyOneSite == null) {
            this.cpOnlyOneSite = new BooleanParameter(this, "cpOnlyOneSite");
        }

        this.cpSiteHasGeometry = (BooleanParameter) gf.get("cpSiteHasGeometry", null);

        if (this.cpSiteHasGeometry == null) {
            this.cpSiteHasGeometry = new BooleanParameter(this, "cpSiteHasGeometry");
        }

        // Read as the common ConstraintParameter type because the stored value may be a
        // BooleanParameter or an EnumerationParameter.
        ConstraintParameter storedIfcGuids = (ConstraintParameter) gf.get("cpIfcGuids", null);

        if (storedIfcGuids == null) {
            this.cpIfcGuids =
                new EnumerationParameter(this, "ifcGUIDCheck", new String[] {IFC_NOT_CHECKED, IFC_UNIQUE_IN_ONE_MODEL,
                        IFC_UNIQUE_IN_ALL_MODELS});
        } else if (storedIfcGuids instanceof BooleanParameter) {
            // Convert old boolean parameter to enum

            this.cpIfcGuids =
                new EnumerationParameter(this, "ifcGUIDCheck", new String[] {IFC_NOT_CHECKED,
                        IFC_UNIQUE_IN_ONE_MODEL, IFC_UNIQUE_IN_ALL_MODELS});

            // A stored true becomes unique-within-one-model; a stored false becomes not-checked.
            if (((BooleanParameter) storedIfcGuids).getBooleanValue()) {
                this.cpIfcGuids.getEnumValue().setSelectedItem(IFC_UNIQUE_IN_ONE_MODEL);
            } else {
                this.cpIfcGuids.getEnumValue().setSelectedItem(IFC_NOT_CHECKED);
            }
        } else {
            this.cpIfcGuids = (EnumerationParameter) storedIfcGuids;
        }

        // A stored domain parameter has multi-select switched back on, and in both cases
        // updateDisciplineParameter refreshes it against the current discipline list.
        this.cpDomain = (EnumerationParameter) gf.get("cpDomain", null);

        if (this.cpDomain == null) {
            this.cpDomain = new EnumerationParameter(this, "cpDomain", ConstraintUtils.getDisciplines(true), true);
        } else {
            this.cpDomain.setMultiselectEnabled(true);
        }

        ConstraintUtils.updateDisciplineParameter(this.cpDomain, true);

        this.cpCheckModelHierarchy = (BooleanParameter) gf.get("cpCheckModelHierarchy", null);

        if (this.cpCheckModelHierarchy == null) {
            this.cpCheckModelHierarchy = new BooleanParameter(this, "cpCheckModelHierarchy");
        }

        this.cpCheckEmptyStoreys = (BooleanParameter) gf.get("cpCheckEmptyStoreys", null);

        if (this.cpCheckEmptyStoreys == null) {
            this.cpCheckEmptyStoreys = new BooleanParameter(this, "cpCheckEmptyStoreys");
        }

        // clear the control parameters (we need to refresh the list)
        ConstraintParameter[] params = getControlParameters();

        // All existing control parameters are removed first so that the add calls below neither
        // duplicate nor reorder entries; the add sequence defines the displayed order.
        for (int i = 0; i < params.length; i++) {
            this.removeControlParameter(params[i]);
        }

        // re-add the correct parameters in the correct order
        this.addControlParameter(this.cpDomain);
        this.addControlParameter(this.cpCheckModelHierarchy);
        this.addControlParameter(this.cpDirectRelation);
        this.addControlParameter(this.cpCheckEmptyStoreys);
        this.addControlParameter(this.cpCheckSameStoreyElevations);
        this.addControlParameter(this.cpCheckSameStoreyNames);
        this.addControlParameter(this.cpCheckThicknesses);
        this.addControlParameter(this.cpDoorsInSameStorey);
        this.addControlParameter(this.cpCheckPolygonNumber);
        this.addControlParameter(this.cpPolygonNumber);
        this.addControlParameter(this.cpCheckSpaceBoundaries);
        this.addControlParameter(this.cpCheckOrphansDoorsWindows);
        this.addControlParameter(this.cpCheckDoorOpeningDirection);
        this.addControlParameter(this.cpOnlyOneSite);
        this.addControlParameter(this.cpSiteHasGeometry);
        this.addControlParameter(this.cpIfcGuids);
    }

    /**
     * Subscribes to the polygon checkbox panel so updateUi runs on toggle, installs the localized
     * renderers, and sets the limit field's initial enabled state.
     */
    protected void initUiComponents() {
        cpCheckPolygonNumber.getSettingParameterPanel().addConstraintParameterChangedListener(this);
        cpDomain.setRenderer(Ui.getDomainTableCellRenderer());
        cpIfcGuids.setRenderer(new IfcCheckOptions());
        this.updateUi();
    }

    public void parameterChanged(ParameterChangedEvent e) {
        // The event source is expected to be a ConstraintParameterSettingPanel; only the polygon
        // checkbox leads to a UI update.
        ConstraintParameterSettingPanel pp = (ConstraintParameterSettingPanel) e.getSource();
        ConstraintParameter cp = pp.getParameter();

        if (cp == this.cpCheckPolygonNumber) {
            updateUi();
        }
    }

    @Override
    protected ConstraintSettingsPanel createSettingsPanel() {
        // updateUi runs after the superclass has built the panel, so the limit field's enabled
        // state matches the checkbox in a new panel.
        ConstraintSettingsPanel pan = super.createSettingsPanel();
        updateUi();

        return pan;
    }

    /**
     * The polygon limit field is enabled exactly when the polygon check is on.
     */
    private void updateUi() {
        boolean status = false;

        if (cpCheckPolygonNumber.getBooleanValue()) {
            status = true;
        }

        cpPolygonNumber.getSettingParameterPanel().setEnabled(status);
    }

    public void check(Entity entity) {
        SModel model = entity.getModel();
        // mi is null for a model that has no map entry; such entities skip the hierarchy, storey
        // and site tests but still reach the thickness, door/window, polygon and space-boundary
        // checks below.
        ModelInformation mi = this.modelToInformationMap.get(model);

        // All-models mode records every checked entity's GUID in the target-model entry, whether
        // or not the entity's own model has an entry.
        if (IFC_UNIQUE_IN_ALL_MODELS.equals(this.cpIfcGuids.getEnumValue().getSelectedItem())) {
            ModelInformation globalMi = this.modelToInformationMap.get(getTargetModel());
            globalMi.addIfcGuid(entity);
        }

        if (mi != null) {
            // GUIDs are collected per model when they must be unique within one model
            if (IFC_UNIQUE_IN_ONE_MODEL.equals(this.cpIfcGuids.getEnumValue().getSelectedItem())) {
                mi.addIfcGuid(entity);
            }

            // Storeys are examined only in models with a building; the else-if chain means a
            // storey never falls into the component or building branches below.
            if (entity instanceof SBuildingStorey && mi.hasBuilding) {
                SBuildingStorey floor = (SBuildingStorey) entity;

                if (this.cpDirectRelation.getBooleanValue()) {
                    // getRelated with false follows SContains toward the containing buildings;
                    // none means an orphan storey, and two or more mean multiple containment.
                    Set<SBuilding> relatedBuilds = floor.getRelated(SContains.class, false, SBuilding.class);

                    if (relatedBuilds.isEmpty()) {
                        createNotRelatedToBuildingIssue(floor);
                    } else if (relatedBuilds.size() > 1) {
                        createRelatedToMultipleBuildingIssue(floor);
                    }
                }

                if (cpCheckSameStoreyNames.getBooleanValue()) {
                    // A storey without a usable name gets the missing-name issue and is then left
                    // out of the duplicate-name comparison.
                    if (!checkNoNames(floor)) {
                        checkDuplicateNames(floor);
                    }
                }

                if (cpCheckSameStoreyElevations.getBooleanValue()) {
                    checkDuplicateElevations(floor);
                }

                if (cpCheckEmptyStoreys.getBooleanValue()) {
                    checIfEmptyStorey(floor);
                }
            } else if (mi.hasStories && (entity instanceof SElement || entity instanceof SSpace) &&
                    !(entity instanceof SOpening)) {
                if (this.cpDirectRelation.getBooleanValue() ||
                        this.cpCheckModelHierarchy.getBooleanValue()) {

                    // The depth passed to getRelated is 1 for the direct-relation option and 10
                    // when only the hierarchy option is on.
                    final int depth = ((this.cpDirectRelation.getBooleanValue()) ? 1 : 10);

                    Set<SBuildingStorey> set = new HashSet<>();
                    entity.getRelated(SContains.class, false, SBuildingStorey.class, depth, set);

                    if (set.isEmpty()) {
                        // When no storey is found through SContains, the same empty set is reused
                        // for the SDecomposes search toward elements, hence the raw cast; an
                        // element that decomposes another element counts as placed and raises no
                        // issue.
                        entity.getRelated(SDecomposes.class, false, SElement.class, depth, (Set) set);

                        if (set.isEmpty()) {
                            createNotRelatedToBuildingStoreyIssue((SEntity) entity);
                        }
                    } else if (set.size() > 1) {
                        createRelatedToMultipleBuildingStoriesIssue((SEntity) entity);
                    }
                }
            } else if (entity instanceof SBuilding && mi.hasStories && this.cpCheckModelHierarchy.getBooleanValue() &&
                    entity.getRelated(SContains.class, true, SBuildingStorey.class).isEmpty()) {
                createNoBuildingStoriesIssue((SBuilding) entity);
            }

            // Sites are tested for geometry whenever mi exists, independently of the branches
            // above.
            if (entity instanceof SSite && cpSiteHasGeometry.getBooleanValue()) {
                SSite site = (SSite) entity;
                GEntity geometry = site.getGeometry();

                if (geometry == null) {
                    createSiteDoesNotHaveGeometryIssue(site, model);
                }
            }
        }

        // Thickness is compared only for walls, slabs and roofs, matching the types collected for
        // that option.
        if ((entity instanceof SWall || entity instanceof SSlab ||
                entity instanceof SRoof) && cpCheckThicknesses.getBooleanValue()) {
            checkMaterialThickness((SEntity) entity);
        }

        // Both checks first look at openings the window or door fills; the orphan check falls back
        // to SDecomposes when there are none.
        if (entity instanceof SWindow || entity instanceof SDoor) {
            if (cpCheckOrphansDoorsWindows.getBooleanValue()) {
                checkWindowOrDoorNotOrphan((SEntity) entity);
            }

            if (cpDoorsInSameStorey.getBooleanValue()) {
                checkWindowsOrDoorInSameFloor((SEntity) entity);
            }
        }

        // A door is checked for both a usable opening direction and a defined operation type, each
        // producing its own issue.
        if (entity instanceof SDoor && cpCheckDoorOpeningDirection.getBooleanValue()) {
            checkOpeningDirection((SDoor) entity);
            checkOperationType((SDoor) entity);
        }

        if (entity instanceof SEntity) {
            // Only BoundaryRepresentation geometry is counted; entities without it are skipped.
            GEntity geometry = ((SEntity) entity).getGeometry(BoundaryRepresentation.class);

            if (geometry != null && cpCheckPolygonNumber.getBooleanValue()) {
                int currentNumber = ((BoundaryRepresentation) geometry).getPolygonNumber();

                // Strictly greater: with a limit of 1000, a count of 1000 passes and 1001 is
                // reported.
                if (currentNumber > cpPolygonNumber.getIntValue()) {
                    createPolygonNumberIssue((SEntity) entity, currentNumber);
                }
            }
        }

        if (cpCheckSpaceBoundaries.getBooleanValue() && entity instanceof SSpace) {
            SSpace space = (SSpace) entity;

            if (!space.isSpaceGroup()) {
                // true in getRelated follows SBoundedBy from the space to its boundaries.
                Set<SSpaceBoundary> bounds = space.getRelated(SBoundedBy.class, true, SSpaceBoundary.class);

                if (bounds.isEmpty()) {
                    createNoSpaceBoundariesIssue(space);
                } else {
                    checkSpaceBoundaries(space, bounds);
                }
            }
        }
    }

    // Checks whether the storey has no names.
    // Returns true in case of no names - otherwise false
    private boolean checkNoNames(SBuildingStorey sto) {
        // Reads the raw name attribute rather than the display name, and after trimming, a
        // whitespace-only name counts as no name.
        boolean noNames = false;
        String myName = sto.name.getStringValue();

        if (myName == null) {
            myName = "";
        }

        myName = myName.trim();

        if (myName.length() == 0) {
            // Storey has no name
            createFloorNameIssue(STORIES_WITHOUT_NAME, sto);
            noNames = true;
        }

        return noNames;
    }

    /**
     * Compares display names with every other storey of the same model under the same building;
     * getBuilding returns null for zero or several buildings, so such storeys are compared only
     * with each other. One issue call is made for each other storey that matches.
     */
    private void checkDuplicateNames(SBuildingStorey sto) {
        SBuilding building = getBuilding(sto);
        String myName = sto.getDisplayName();

        if (myName == null) {
            myName = "";
        }

        Enumeration<SBuildingStorey> enu = sto.getModel().getEntities(SBuildingStorey.class);

        while (enu.hasMoreElements()) {
            SBuildingStorey otherSto = enu.nextElement();

            if (otherSto != sto && otherSto.getModel() == sto.getModel() && building == getBuilding(otherSto)) {
                String otherName = otherSto.getDisplayName();

                if (otherName == null) {
                    otherName = "";
                }

                if (myName.equals(otherName)) {
                    // Storeys have the same name
                    createFloorNameIssue(SAME_NAME_STORIES, sto);
                }
            }
        }
    }

    /**
     * Returns the containing building only when there is exactly one; zero or several give null.
     */
    private SBuilding getBuilding(SBuildingStorey floor) {
        SortedSet<SBuilding> relatedBuilds = floor.getRelated(SContains.class, false, SBuilding.class);

        return (relatedBuilds.size() == 1) ? relatedBuilds.first() : null;
    }

    /**
     * Both elevations go through the same rounding before an exact equality test, so values that
     * round to the same figure count as duplicates. The grouping by model and building is the same
     * as in checkDuplicateNames.
     */
    private void checkDuplicateElevations(SBuildingStorey sto) {
        SBuilding building = getBuilding(sto);
        double value = sto.bottomElevation.getDoubleValue();
        value = LengthUnitType.METER.getRoundedInternalValue(value);

        Enumeration<SBuildingStorey> enu = sto.getModel().getEntities(SBuildingStorey.class);

        while (enu.hasMoreElements()) {
            SBuildingStorey otherSto = enu.nextElement();

            if (otherSto != sto && otherSto.getModel() == sto.getModel() && building == getBuilding(otherSto)) {
                double otherValue = otherSto.bottomElevation.getDoubleValue();
                otherValue = LengthUnitType.METER.getRoundedInternalValue(otherValue);

                if (otherValue == value) {
                    // bottomElevation values are identical
                    createDuplicateElevationIssue(sto);
                }
            }
        }
    }

    // Checks whether the storey is empty and creates an issue if it is.
    private void checIfEmptyStorey(SBuildingStorey sto) {
        // true follows SContains from the storey toward what it contains; a null or empty result
        // means the storey holds nothing.
        SortedSet<SEntity> related = sto.getRelated(SContains.class, true, SEntity.class);

        if (related == null || related.isEmpty()) {
            // This is empty storey
            Object[] args = { sto.getDisplayName() };
            CategoryAndKey catAndKey = getCategoryAndKey(sto.getModel(), NO_COMPS_IN_STO);
            // The problem key is the category key plus the storey's display name.
            String problemKey = catAndKey.key + args[0];

            Problem problem = createProblem(problemKey, IssueSeverity.MINOR);
            problem.setName(getString("NoComponentsInStoreyName", args));
            problem.addEntity(sto);
            problem.setGeneratedComment(getString("NoComponentsInStoreyDesc", args));
            catAndKey.cat.addIssue(problem);
        }
    }

    /**
     * A window or door that fills an opening is judged by the first opening only, which must void
     * some entity. Without an opening, it must decompose some entity; failing either test raises
     * the issue.
     */
    private void checkWindowOrDoorNotOrphan(SEntity ent) {
        // only consider the case that one direct related SOpening object is found
        SortedSet<SOpening> openings = ent.getRelated(SFills.class, true, SOpening.class);

        if (!openings.isEmpty()) {
            SOpening opening = openings.first();

            SortedSet<SEntity> walls = opening.getRelated(SVoids.class, true, SEntity.class);

            if (walls.isEmpty()) {
                // Window or door has an opening in no wall
                createOpeningIssue(ent);
            }
        } else {
            SortedSet<SEntity> walls = ent.getRelated(SDecomposes.class, false, SEntity.class);

            if (walls.isEmpty()) {
                // Window or door is not assigned to any wall
                createOpeningIssue(ent);
            }
        }
    }

    /**
     * Compares the storey of the window or door with the storey of the first entity voided by its
     * first opening; nothing is reported when there is no opening or no voided entity. The
     * comparison is by identity, so two null storeys count as the same.
     */
    private void checkWindowsOrDoorInSameFloor(SEntity ent) {
        // only consider the case that one direct related SOpening object is found
        SortedSet<SOpening> openings = ent.getRelated(SFills.class, true, SOpening.class);

        if (!openings.isEmpty()) {
            SOpening opening = openings.first();

            SortedSet<SEntity> walls = opening.getRelated(SVoids.class, true, SEntity.class);

            if (!walls.isEmpty()) {
                SEntity wall = walls.first();

                SEntity wallFloor = ConstructionUtils.getStoreyObject(wall);
                SEntity entFloor = ConstructionUtils.getStoreyObject(ent);

                if (entFloor != wallFloor) {
                    // Window or door and plain wall are in different stories
                    createDifferentFloorIssue(ent, wall);
                }
            }
        }
    }

    private void createOpeningIssue(SEntity ent) {
        SEntity sto = ConstructionUtils.getStoreyObject(ent);
        // args[0] starts as the localized door class name and is replaced for windows, so doors
        // and windows land in separate categories whose keys end with that name.
        Object[] args = { SEntity.getLocalizedClassName(SDoor.class), (sto == null) ? "" : sto.getDisplayName() };

        if (ent instanceof SWindow) {
            args[0] = SEntity.getLocalizedClassName(SWindow.class);
        }

        CategoryAndKey catAndKey = getCategoryAndKey((sto == null) ? ent.getModel() : sto.getModel(),
                NO_WALLS_IN_OPENING_COMP + args[0], NO_WALLS_IN_OPENING_COMP, args);
        // String.valueOf gives "null" when no storey is found, so the problem key is per storey
        // rather than per entity.
        String problemKey = catAndKey.key + String.valueOf(sto);

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(getString("NoWallInOpeningCompName", args));
        problem.addEntity(ent);
        problem.setGeneratedComment(getString("NoWallInOpeningCompDesc", args));
        catAndKey.cat.addIssue(problem);
    }

    /**
     * Builds three levels: a category for each pair of classes, a sub-category for each pair of
     * storeys, and a problem for each pair of component and wall, whose toString values make up
     * the key.
     */
    private void createDifferentFloorIssue(SEntity ent, SEntity wallEnt) {
        SEntity compSto = ConstructionUtils.getStoreyObject(ent);
        SEntity wallSto = ConstructionUtils.getStoreyObject(wallEnt);

        Object[] args = { SEntity.getLocalizedClassName(ent.getClass()),
                SEntity.getLocalizedClassName(wallEnt.getClass()),
                (compSto == null) ? "" : compSto.getDisplayName(),
                (wallSto == null) ? "" : wallSto.getDisplayName(),
                ent.getDisplayName(),
                wallEnt.getDisplayName() };

        CategoryAndKey catAndKey = getCategoryAndKey(ent.getModel(), DOORS_AND_WALLS_IN_DIFF_STORIES +
                ent.getClass() + wallEnt.getClass(), DOORS_AND_WALLS_IN_DIFF_STORIES, args);
        String subCatKey = catAndKey.key + String.valueOf(compSto) + String.valueOf(wallSto);

        ProblemCategory subCat = getCategory(subCatKey);
        subCat.setName(getString("DifferentStoriesCat2", args));
        catAndKey.cat.addSubCategory(subCat);

        String problemKey = subCatKey + ent.toString() + wallEnt.toString();

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(getString("DifferentStoriesName", args));
        problem.addEntity(ent);
        problem.addEntity(wallEnt);
        problem.setGeneratedComment(getString("DifferentStoriesDesc", args));

        subCat.addIssue(problem);
    }

    private void checkOperationType(SDoor aDoor) {
        // A missing operation value is treated as NOTDEFINED, so doors with no value and doors
        // explicitly undefined are reported alike.
        Object operation = aDoor.operation.getValue();

        if (operation == null) {
            operation = DoorOperationType.NOTDEFINED;
        }

        if (operation == DoorOperationType.NOTDEFINED) {
            Object[] args = { aDoor.getType(true) };
            CategoryAndKey catAndKey = getCategoryAndKey(aDoor.getModel(), DOORS_WITHOUT_OPERATION_TYPE);
            // The key combines the category key and the door's type, so doors of one type share
            // one problem key.
            String problemKey = catAndKey.key + args[0];

            Problem problem = createProblem(problemKey, IssueSeverity.MINOR);
            problem.setName(getString("DoorsWithoutOperationTypeName", args));
            problem.addEntity(aDoor);
            problem.setGeneratedComment(getString("DoorsWithoutOperationTypeDesc", args));
            catAndKey.cat.addIssue(problem);
        }
    }

    /**
     * The global direction must have an x or y component above 0.1 in magnitude, and it must not
     * be nearly perpendicular to the shorter side of the footprint's minimum-area bounding box.
     * For example, (0,0,1) fails at once, while (1,0,0) passes when the shorter side runs along x
     * (|dot| = 1) and fails when it runs along y (dot = 0).
     */
    private void checkOpeningDirection(SDoor aDoor) {
        Vector3d dir = ConstructionUtils.getDoorGlobalDirection(aDoor);
        boolean valid = (Math.abs(dir.x) > 0.1 || Math.abs(dir.y) > 0.1);

        if (valid) {
            // the direction must not be perpendicular to the shorter side of the footprint's bounding box
            Point[] fp = LayoutPlugin.getFootprint(aDoor);
            Point[] mbb = GeomUtils.minimumAreaBoundingBox2d(fp);
            Point[] shorter = RotatingCalipers.getShorterBoundingBoxSegment(mbb);
            Vector3d v = new Vector3d();
            // v is the unit vector along the shorter bounding-box segment, from its first point to
            // its second.
            v.sub(shorter[1], shorter[0]);
            v.normalize();

            valid = (Math.abs(v.dot(dir)) > 0.1);
        }

        if (!valid) {
            Object[] args = { aDoor.getType(true) };
            CategoryAndKey catAndKey = getCategoryAndKey(aDoor.getModel(), DOORS_WITHOUT_OPENING_DIRECTION);
            String problemKey = catAndKey.key + args[0];

            Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
            problem.setName(getString("DoorsWithoutOpeningDirectionName", args));
            problem.addEntity(aDoor);
            problem.setGeneratedComment(getString("DoorsWithoutOpeningDirectionDesc", args));
            catAndKey.cat.addIssue(problem);
        }
    }

    private void checkMaterialThickness(SEntity ent) {
        // The material value is expected to be a list of SMaterial layers; a null value skips the
        // check entirely.
        Object material = ((SElement) ent).material.getValue();

        if (material == null) {
            return;
        }

        ArrayList<SMaterial> mats = (ArrayList<SMaterial>) material;
        Iterator<SMaterial> ite = mats.iterator();
        double layerThickness = 0;

        while (ite.hasNext()) {
            SMaterial mat = ite.next();
            // Layer thicknesses are summed; for example, layers of 100 and 150 give 250.
            layerThickness += mat.thickness.getDoubleValue();
        }

        double compThickness = 0;

        if (ent instanceof SWall) {
            compThickness = QtoUtils.getThickness((SWall) ent);
        } else if (ent instanceof SSlab || ent instanceof SRoof) {
            compThickness = QtoUtils.getVerticalThickness(ent);
        } else {
            // shouldn't come here
            return;
        }

        LengthFormat lform = UnitSettingPlugin.getInstance().getLengthFormat();
        // The difference is rounded in the user's current length unit before the zero test, so
        // differences below that rounding are ignored. For example, a 240 wall with 250 of layers
        // gives 10 and raises an issue.
        double diff = Math.abs(compThickness - layerThickness);
        diff = lform.getUnitType().getRoundedInternalValue(diff);

        if (diff != 0) {
            compThickness = lform.getUnitType().getRoundedInternalValue(compThickness);
            layerThickness = lform.getUnitType().getRoundedInternalValue(layerThickness);
            Object[] args =
                { ent.getType(true), lform.format(layerThickness),
                lform.format(compThickness) };
            CategoryAndKey catAndKey = getCategoryAndKey(ent.getModel(), THICKNESS_DIFFER);
            // The sub-category key is made from the element type and the formatted layer
            // thickness, and the problem key equals it; the diff becomes the sorter key.
            String subCatKey = catAndKey.key + args[0] + args[1];
            ProblemCategory subCat = getCategory(subCatKey);
            subCat.setName(getString("ThicknessDifferCat2", args));
            catAndKey.cat.addSubCategory(subCat);

            String problemKey = subCatKey;

            Problem problem = createProblem(problemKey, IssueSeverity.MAJOR);
            problem.setName(getString("ThicknessDifferName", args));
            problem.addEntity(ent);
            problem.setGeneratedComment(getString("ThicknessDifferDesc", args));
            problem.setSorterKey(new Double(diff));
            subCat.addIssue(problem);
        }
    }

    /**
     * A space without boundaries is placed in the shared space-boundary category, under a
     * sub-category keyed by NO_SPACE_BOUNDARIES, with one problem per space.
     */
    private void createNoSpaceBoundariesIssue(SSpace space) {
        String name = space.getDisplayName();
        Object[] args = { name };

        CategoryAndKey catAndKey = getCategoryAndKey(space.getModel(), SPACE_BOUNDARY_PROBLEMS);
        String subCatKey = catAndKey.key + NO_SPACE_BOUNDARIES;
        ProblemCategory subCat = getCategory(subCatKey);
        subCat.setName(getString("SpaceBoundariesCat2", args));
        catAndKey.cat.addSubCategory(subCat);

        String problemKey = subCatKey + space.toString();

        Problem problem = createProblem(problemKey, IssueSeverity.MAJOR);
        problem.setName(getString("NoSpaceBoundariesName", args));
        problem.addEntity(space);
        problem.setGeneratedComment(getString("NoSpaceBoundariesDesc", args));
        subCat.addIssue(problem);
    }

    /**
     * Sums the boundary areas and collects boundaries that have no SProvides relation. It then
     * reports incomplete coverage and unprovided boundaries as two separate problems under the
     * same top category.
     */
    private void checkSpaceBoundaries(SSpace aSpace, Set<SSpaceBoundary> bounds) {
        double boundaryArea = 0;
        Set<SSpaceBoundary> problemBounds = new HashSet<SSpaceBoundary>();
        Iterator<SSpaceBoundary> ite = bounds.iterator();

        while (ite.hasNext()) {
            SSpaceBoundary b = ite.next();
            boundaryArea += b.area.getDoubleValue();

            if (b.getRelated(SProvides.class, false).isEmpty()) {
                problemBounds.add(b);
            }
        }

        // Perimeter times height, scaled down by one million, is compared with the summed boundary
        // areas. For example, 20000 × 3000 gives 60, and boundaries summing to 50 fall below the
        // 54 threshold.
        double skinArea = aSpace.perimeter.getDoubleValue() * aSpace.height.getDoubleValue();
        skinArea /= 1000000;

        if (boundaryArea < 0.9 * skinArea) { // Not complete boundaries
            String name = aSpace.getDisplayName();
            AreaFormat aForm = UnitSettingPlugin.getInstance().getAreaFormat();
            Object[] args = { name, String.valueOf(bounds.size()), aForm.format(boundaryArea), aForm.format(skinArea) };

            CategoryAndKey catAndKey = getCategoryAndKey(aSpace.getModel(), SPACE_BOUNDARY_PROBLEMS);
            String subCatKey = catAndKey.key + MISSING_SPACE_BOUNDARIES;
            ProblemCategory subCat = getCategory(subCatKey);
            subCat.setName(getString("MissingSpaceBoundariesCat2", args));
            catAndKey.cat.addSubCategory(subCat);

            // The key uses the category key rather than subCatKey, together with the space's
            // toString, so each space gets one incomplete-coverage problem.
            String problemKey = catAndKey.key + aSpace.toString();

            Problem problem = createProblem(problemKey, IssueSeverity.MAJOR);
            problem.setName(getString("MissingSpaceBoundariesName", args));
            problem.addEntity(aSpace);
            problem.addInvolvedEntities(bounds);
            problem.setGeneratedComment(getString("MissingSpaceBoundariesDesc", args));
            subCat.addIssue(problem);
        }

        if (problemBounds.size() > 0) { // boundaries not provided by any element
            String name = aSpace.getDisplayName();
            Object[] args = { name, String.valueOf(problemBounds.size()) };

            CategoryAndKey catAndKey = getCategoryAndKey(aSpace.getModel(), SPACE_BOUNDARY_PROBLEMS);
            // The sub-category key suffix "1" separates this sub-category from the
            // incomplete-coverage one.
            String subCatKey = catAndKey.key + "1";
            ProblemCategory subCat = getCategory(subCatKey);
            subCat.setName(getString("SpaceBoundariesCat2", args));
            catAndKey.cat.addSubCategory(subCat);

            String problemKey = subCatKey + aSpace.toString();

            Problem problem = createProblem(problemKey, IssueSeverity.MAJOR);

            // Unprovided boundaries default to MAJOR but drop to MINOR when the total area reaches
            // 90 percent of the skin area.
            if (boundaryArea >= 0.9 * skinArea) {
                problem.setSeverity(IssueSeverity.MINOR);
            }

            problem.setName(getString("SpaceBoundariesName", args));
            problem.addEntity(aSpace);
            problem.addInvolvedEntities(problemBounds);
            problem.setGeneratedComment(getString("SpaceBoundariesDesc", args));

            // Removing the unprovided boundaries leaves the provided ones, which are attached as
            // INFORMATION; getComponentsWithProblems leaves them out when no state is queried.
            bounds.removeAll(problemBounds);

            problem.addInvolvedEntities(bounds, DecisionState.INFORMATION);
            subCat.addIssue(problem);
        }
    }

    public boolean hasSettingDialog() {
        return false;
    }

    /**
     * Uses the same discipline test as getIrrelevantComment, so evaluation is possible exactly
     * when that method returns an empty string.
     */
    public boolean isEvaluationPossible() {
        return preCheckDomains(ConstraintUtils.getSelectedDisciplines(this.cpDomain), false);
    }

    /**
     * The key is both the category key and the resource prefix: STORIES_WITHOUT_NAME looks up
     * "StoriesWithoutNameName" and "StoriesWithoutNameDesc". The problem key adds the raw name,
     * and a null name becomes empty.
     */
    private void createFloorNameIssue(String key, SBuildingStorey sto) {
        String name = sto.name.getStringValue();

        if (name == null) {
            name = "";
        }

        Object[] args = { name };
        String problemKey;

        CategoryAndKey catAndKey = getCategoryAndKey(sto.getModel(), key);
        problemKey = catAndKey.key + name;

        Problem problem = createProblem(problemKey, IssueSeverity.MINOR);
        problem.setName(getString(key + "Name", args));
        problem.addEntity(sto);
        problem.setGeneratedComment(getString(key + "Desc", args));
        catAndKey.cat.addIssue(problem);
    }

    private void createDuplicateElevationIssue(SBuildingStorey sto) {
        String problemKey;
        double value = sto.bottomElevation.getDoubleValue();
        // Rounded the same way as in checkDuplicateElevations; the rounded value is appended to
        // the key, so storeys at one elevation share a key.
        value = LengthUnitType.METER.getRoundedInternalValue(value);
        Object[] args = { UnitSettingPlugin.getInstance().getLengthFormat().format(value) };

        CategoryAndKey catAndKey = getCategoryAndKey(sto.getModel(), SAME_ELEV_STORIES);
        problemKey = catAndKey.key + value;

        Problem problem = createProblem(problemKey, IssueSeverity.MINOR);
        problem.setName(getString("StoriesInSameElevationName", args));
        problem.addEntity(sto);
        problem.setGeneratedComment(getString("StoriesInSameElevationDesc", args));
        catAndKey.cat.addIssue(problem);
    }

    private void createMoreThanOneSiteExistsIssue(SModel model, SSite[] sites) {
        String problemKey;

        CategoryAndKey category = getCategoryAndKey(model, MORE_THAN_ONE_SITE_EXISTS);
        problemKey = category.key;

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);

        // The model name is followed by a space before the count is inserted into the text; every
        // site and the model itself are attached.
        problem.setName(MessageFormat.format(getString("MoreThanOneSiteName"), model.getDisplayName() + " ",
                sites.length));
        problem.setGeneratedComment(MessageFormat.format(getString("MoreThanOneSiteDesc"),
                model.getDisplayName() + " ", sites.length));

        for (SSite site : sites) {
            problem.addEntity(site);
        }

        problem.addEntity(model);

        category.cat.addIssue(problem);
    }

    private void createMoreThanOneProjectExistsIssue(SModel model, SProject[] projects) {
        String problemKey;

        CategoryAndKey category = getCategoryAndKey(model, MORE_THAN_ONE_PROJECT_EXISTS);
        problemKey = category.key;

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);

        // Built the same way as the site issue, with each project and the model attached.
        problem.setName(MessageFormat.format(getString("MoreThanOneProjectName"), model.getDisplayName() + " ",
                projects.length));
        problem.setGeneratedComment(MessageFormat.format(getString("MoreThanOneProjectDesc"),
                model.getDisplayName() + " ", projects.length));

        for (SProject project : projects) {
            problem.addEntity(project);
        }

        problem.addEntity(model);

        category.cat.addIssue(problem);
    }

    /**
     * No entity is attached; the issue is identified only by its per-model category key.
     */
    private void createNoBuildingIssue(SModel model) {
        String problemKey;

        CategoryAndKey category = getCategoryAndKey(model, NO_BUILDING);
        problemKey = category.key;

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);

        problem.setName(getString("NoBuildingName"));
        problem.setGeneratedComment(getString("NoBuildingDesc"));

        category.cat.addIssue(problem);
    }

    private void createNoBuildingStoriesIssue(SModel model) {
        // Uses the generic "ModelName" text as the description argument and attaches the model's
        // first building when one exists.
        Object[] args = { getString("ModelName") };
        String problemKey;

        CategoryAndKey catAndKey = getCategoryAndKey(model, NO_BUILDING_STORIES);
        problemKey = catAndKey.key;

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(getString("NoBuildingStoriesName1"));

        Entity building = model.find(SBuilding.class);

        if (building != null) {
            problem.addEntity(building);
        }

        problem.setGeneratedComment(getString("NoBuildingStoriesDesc", args));
        catAndKey.cat.addIssue(problem);
    }

    /**
     * Shares the NO_BUILDING_STORIES category key with the model-level version, but names the
     * building, uses the second name text and attaches the building.
     */
    private void createNoBuildingStoriesIssue(SBuilding build) {
        Object[] args = { build.getDisplayName() };
        String problemKey;

        CategoryAndKey catAndKey = getCategoryAndKey(build.getModel(), NO_BUILDING_STORIES);
        problemKey = catAndKey.key;

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(getString("NoBuildingStoriesName2"));
        problem.addEntity(build);
        problem.setGeneratedComment(getString("NoBuildingStoriesDesc", args));
        catAndKey.cat.addIssue(problem);
    }

    /**
     * The key includes the storey's toString, so each orphan storey gets its own problem.
     */
    private void createNotRelatedToBuildingIssue(SBuildingStorey sto) {
        Object[] args = { sto.getDisplayName() };
        String problemKey;
        CategoryAndKey catAndKey = getCategoryAndKey(sto.getModel(), STOREY_NOT_IN_BUILDING);
        problemKey = catAndKey.key + sto.toString();

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(getString("BuildingStoreyNotInBuildingName", args));
        problem.addEntity(sto);
        problem.setGeneratedComment(getString("BuildingStoreyNotInBuildingDesc", args));
        catAndKey.cat.addIssue(problem);
    }

    private void createRelatedToMultipleBuildingIssue(SBuildingStorey sto) {
        Object[] args = { sto.getDisplayName() };
        String problemKey;
        CategoryAndKey catAndKey = getCategoryAndKey(sto.getModel(), STOREY_IN_MULTIPLE_BUILDINGS);
        // The key repeats the constant rather than identifying the storey.
        problemKey = catAndKey.key + STOREY_IN_MULTIPLE_BUILDINGS;

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(getString("StoreyInMultipleBuildingsName", args));
        problem.addEntity(sto);
        problem.setGeneratedComment(getString("StoreyInMultipleBuildingsDesc", args));
        catAndKey.cat.addIssue(problem);
    }

    private void createNotRelatedToBuildingStoreyIssue(SEntity ent) {
        Class<?> clazz = ent.getClass();

        Object[] args = { SEntity.getLocalizedClassName(clazz) };
        String problemKey;
        CategoryAndKey catAndKey = getCategoryAndKey(ent.getModel(), COMPONENT_NOT_IN_STOREY);
        // The key ends with the entity's class, so components of one class share a single problem
        // key.
        problemKey = catAndKey.key + clazz.toString();

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(getString("ComponentNotInStoreyName", args));
        problem.addEntity(ent);
        problem.setGeneratedComment(getString("ComponentNotInStoreyDesc", args));
        catAndKey.cat.addIssue(problem);
    }

    private void createRelatedToMultipleBuildingStoriesIssue(SEntity ent) {
        Class<?> clazz = ent.getClass();

        Object[] args = { SEntity.getLocalizedClassName(clazz) };
        String problemKey;
        CategoryAndKey catAndKey = getCategoryAndKey(ent.getModel(), COMPONENT_IN_MULTIPLE_STOREY);
        problemKey = catAndKey.key + clazz.toString();

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);
        problem.setName(getString("ComponentInMultipleStoreyName", args));
        problem.addEntity(ent);
        problem.setGeneratedComment(getString("ComponentInMultipleStoreyDesc", args));
        catAndKey.cat.addIssue(problem);
    }

    /**
     * Nests three levels: the TOO_MANY_POLYGONS category titled with args, a sub-category per
     * class, and a sub-sub-category per type. The problem key is built from the constant, class,
     * type and count without the model prefix.
     */
    private void createPolygonNumberIssue(SEntity ent, int currentNumber) {
        Class<?> clazz = ent.getClass();

        Object[] args = { SEntity.getLocalizedClassName(clazz), ent.getType(true),
                String.valueOf(currentNumber),
                String.valueOf(cpPolygonNumber.getIntValue()) };

        CategoryAndKey catAndKey = getCategoryAndKey(ent.getModel(), TOO_MANY_POLYGONS, TOO_MANY_POLYGONS, args);

        String catKey2 = catAndKey.key + clazz.toString();
        ProblemCategory category2 = getCategory(catKey2);
        category2.setName(getString("TooManyPolygonsCat2", args));
        catAndKey.cat.addSubCategory(category2);

        String catKey3 = catKey2 + args[1];
        ProblemCategory category3 = getCategory(catKey3);
        category3.setName(getString("TooManyPolygonsCat3", args));
        category2.addSubCategory(category3);

        String problemKey = TOO_MANY_POLYGONS + clazz.toString() + args[1] + String.valueOf(currentNumber);

        Problem problem = createProblem(problemKey, IssueSeverity.NORMAL);

        // Severity grows with the excess over the limit: with a limit of 1000, 1050 is MINOR, 1500
        // stays NORMAL and 2500 is MAJOR.
        if (currentNumber < 1.1 * cpPolygonNumber.getIntValue()) {
            problem.setSeverity(IssueSeverity.MINOR);
        } else if (currentNumber > 2 * cpPolygonNumber.getIntValue()) {
            problem.setSeverity(IssueSeverity.MAJOR);
        }

        problem.setName(getString("TooManyPolygonsName", args));

        problem.addEntity(ent);

        problem.setSorterKey(new Double(currentNumber));
        problem.setGeneratedComment(getString("TooManyPolygonsDesc", args));
        category3.addIssue(problem);
    }

    /**
     * Uses the same string for the category key and the resource name key.
     */
    private CategoryAndKey getCategoryAndKey(SModel model, String subCategoryNameKey) {
        return getCategoryAndKey(model, subCategoryNameKey, subCategoryNameKey);
    }

    private CategoryAndKey getCategoryAndKey(SModel model, String subCategoryKey, String subCategoryNameKey) {
        return getCategoryAndKey(model, subCategoryKey, subCategoryNameKey, null);
    }

    /**
     * In multi-model runs a non-null model adds a "MODEL"+id category named after the model and
     * nests the topic category under it; otherwise the topic category is top-level. For example,
     * NoBuilding in model 7 gives the key "MODEL7NoBuilding", titled from "NoBuildingCat", and the
     * returned key becomes the prefix for sub-category and problem keys.
     */
    private CategoryAndKey getCategoryAndKey(SModel model, String subCategoryKey, String subCategoryNameKey,
                                             Object[] args) {
        String modelCategoryKey = "";
        ProblemCategory modelCategory = null;

        // A null model, as passed for all-models GUID issues, keeps the category top-level even in
        // multi-model runs.
        if (this.isMultiModel && model != null) {
            modelCategoryKey = "MODEL" + model.getId();
            modelCategory = getCategory(modelCategoryKey);
            modelCategory.setName(model.getDisplayName());
        }

        String catKey = modelCategoryKey + subCategoryKey;
        ProblemCategory category = getCategory(catKey);

        String name = (args == null) ? getString(subCategoryNameKey + "Cat") : getString(subCategoryNameKey + "Cat",
                args);
        category.setName(name);

        if (modelCategory != null) {
            modelCategory.addSubCategory(category);
        }

        return new CategoryAndKey(category, catKey);
    }

    private void createDuplicateGUIDIssue(SModel m, boolean allModels, String guid) {
        // Collects the model's entities whose truncated unique id equals the duplicate GUID, using
        // the same truncation as addIfcGuid.
        Enumeration<SEntity> enu = m.getEntities(SEntity.class, new GUIDFilter(guid));
        ArrayList<SEntity> components = new ArrayList<>();

        while (enu.hasMoreElements()) {
            components.add(enu.nextElement());
        }

        String classType = getString("DuplicateGuidSubCateName1");
        HashSet<Class<?>> classes = getClassList(components);

        // When all matches share one class, the sub-category label names that class; otherwise the
        // generic label is used.
        if (classes.size() == 1) {
            Class<?> myClass = classes.iterator().next();
            String classname = SEntity.getLocalizedClassName(myClass);
            classType = getString("DuplicateGuidSubCateName2", new Object[] { classname });
        }

        Object[] args = { guid, String.valueOf(components.size()), classType };
        CategoryAndKey catAndKey = getCategoryAndKey(allModels ? null : m, DUPLICATE_GUID);
        String subcatKey = catAndKey.key + classType;
        ProblemCategory subCat = getCategory(subcatKey);
        subCat.setName(getString("DuplicateGuidSubCat", args));
        catAndKey.cat.addSubCategory(subCat);

        // The problem key is just the constant plus the GUID, and all matching entities are
        // attached in the UNDEFINED state.
        String problemKey = DUPLICATE_GUID + guid;

        Problem problem = createProblem(problemKey, IssueSeverity.MAJOR);
        problem.setName(getString("DuplicateGuidName", args));
        problem.addInvolvedEntities(components, DecisionState.UNDEFINED);
        problem.setGeneratedComment(getString("DuplicateGuidDesc", args));
        subCat.addIssue(problem);
    }

    /**
     * Collects the distinct runtime classes of the given entities, used to decide whether one
     * class-specific label applies.
     */
    private HashSet<Class<?>> getClassList(ArrayList<SEntity> comps) {
        HashSet<Class<?>> classes = new HashSet<Class<?>>();
        Iterator<SEntity> ite = comps.iterator();

        while (ite.hasNext()) {
            Object ob = ite.next();
            Class<?> myClass = ob.getClass();

            if (!classes.contains(myClass)) {
                classes.add(myClass);
            }
        }

        return classes;
    }

    /**
     * Matches SEntity instances whose unique id, cut to its first 22 characters, equals the stored
     * GUID; anything else is rejected.
     */
    private class GUIDFilter implements EntityFilterInterface {
        private static final long serialVersionUID = 1L;
        private final String guid;

        GUIDFilter(String givenGuid) {
            this.guid = givenGuid;
        }

        @Override
        public boolean accept(Entity entity) {
            if (entity instanceof SEntity) {
                String id = ((SEntity) entity).getUniqueId();

                if (id.length() > 22) {
                    id = id.substring(0, 22);
                }

                if (id.equals(this.guid)) {
                    return true;
                }
            }

            return false;
        }
    }

    // VISUALIZATIONPLUGIN CODE FOR NORMAL ARROWS
    @Override
    public void visualize(Problem problem, VisualizerInterface visualizer) {
        // The default visualization runs first; door-direction problems, recognized by their key
        // containing the constant, then get a blue line for each involved door.
        super.visualize(problem, visualizer);

        String key = problem.getKey().toString();

        if (key.contains(DOORS_WITHOUT_OPENING_DIRECTION)) {
            Set<Entity> entities = problem.getInvolvedEntities();
            ArrayList<Point3d> lines = new ArrayList<>();

            Iterator<Entity> iter = entities.iterator();

            while (iter.hasNext()) {
                Object obj = iter.next();

                if (obj instanceof SDoor) {
                    SDoor door = (SDoor) obj;
                    Vector3d direction = ConstructionUtils.getDoorGlobalDirection(door);
                    Vector3d origo = ConstructionUtils.getDoorGlobalOrigin(door);

                    // Normal length is 1200mm
                    direction.scale(1200.0);
                    direction.add(origo);

                    lines.add(new Point3d(origo));
                    lines.add(new Point3d(direction));
                }
            }

            LineArrayEntity lineArray = new LineArrayEntity(lines, new Color3f(0, 0, 1), 0, 2);
            visualizer.visualize(new VisualizationEntityTask(lineArray));
        }
    }

    /**
     * Holds, for one model or for the all-models entry, whether a building and storeys exist, plus
     * the GUIDs seen so far and those seen more than once.
     */
    private static class ModelInformation {
        private final boolean hasBuilding;
        private final HashSet<String> ifcGuids;
        private final HashSet<String> duplicateGuids;
        private final boolean hasStories;

        ModelInformation(boolean hasBuilding, boolean hasStories) {
            this.ifcGuids = new HashSet<String>();
            this.duplicateGuids = new HashSet<String>();

            this.hasBuilding = hasBuilding;
            this.hasStories = hasStories;
        }

        /**
         * The first time a GUID is seen it goes into ifcGuids; any later sighting puts it into
         * duplicateGuids. Because that is a set, a GUID seen three times is still reported once.
         */
        public void addIfcGuid(Entity entity) {
            // Compartments and user inputs are ignored
            if (entity instanceof SCompartment || entity instanceof UserInput) {
                return;
            }

            // Any entity that is not a compartment or user input is cast to SEntity to read its
            // unique id.
            String guid = ((SEntity) entity).getUniqueId();

            // Only the first 22 characters are compared
            if (guid.length() > 22) {
                guid = guid.substring(0, 22);
            }

            if (ifcGuids.contains(guid)) {
                duplicateGuids.add(guid);
            } else {
                ifcGuids.add(guid);
            }
        }
    }

    /**
     * Pairs a category with its key; callers append to the key to form sub-category and problem
     * keys.
     */
    private static class CategoryAndKey {
        final ProblemCategory cat;
        final String key;

        CategoryAndKey(ProblemCategory cat, String key) {
            this.cat = cat;
            this.key = key;
        }
    }

    /**
     * Shows each GUID mode by treating its constant as a resource key, so "IFC_NOT_CHECKED" is
     * displayed as the text for that key.
     */
    private class IfcCheckOptions extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            value = getString(value.toString());
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }
}
