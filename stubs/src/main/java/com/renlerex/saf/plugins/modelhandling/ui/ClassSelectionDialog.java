/* Stand-in for the host program's ClassSelectionDialog: only what this project calls. */
package com.renlerex.saf.plugins.modelhandling.ui;

import com.renlerex.sae.redox.Entity;
import com.renlerex.sae.ui.Ui;
import com.renlerex.saf.plugins.modelhandling.BuildingIndustryDomains;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A modal dialog in which the user picks component classes of the given disciplines. */
public class ClassSelectionDialog extends JDialog {
    private static final long serialVersionUID = 1L;
    public static final int OK = 1, CANCEL = 0;

    /** Whether containers (storeys, spaces) are offered too; only None here. */
    public enum ContainerOption { None }

    private final JList<Class<?>> list;
    private int button = CANCEL;

    public ClassSelectionDialog(BuildingIndustryDomains[] domains, boolean includeAnyClass) {
        this(domains, true, includeAnyClass, ContainerOption.None);
    }

    public ClassSelectionDialog(BuildingIndustryDomains[] domains, boolean multiSelect, boolean includeAnyClass, ContainerOption option) {
        setModal(true);
        setTitle("Select classes");
        list = new JList<>(classes(domains, includeAnyClass).toArray(new Class<?>[0]));
        list.setCellRenderer(Ui.getClassListCellRenderer());
        JPanel buttons = new JPanel();
        JButton ok = new JButton("OK"), cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            button = OK;
            setVisible(false);
        });
        cancel.addActionListener(e -> setVisible(false));
        buttons.add(ok);
        buttons.add(cancel);
        add(new JScrollPane(list), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        pack();
    }

    /** The component classes of the disciplines, with Entity (any class) first when asked for. */
    public static List<Class<?>> classes(BuildingIndustryDomains[] domains, boolean includeAnyClass) {
        Set<Class<?>> out = new LinkedHashSet<>();
        if (includeAnyClass) out.add(Entity.class);
        for (BuildingIndustryDomains d : domains) {
            String[] names = BuildingIndustryDomains.isBuildingServiceDomain(d)
                ? new String[] {"SDistributionElement", "SDistributionFlowElement", "SFlowSegment", "SCableCarrier", "SCableCarrierFitting"}
                : d == BuildingIndustryDomains.STRUCTURAL_ELEMENTS || d == BuildingIndustryDomains.STEEL_STRUCTURE
                ? new String[] {"SWall", "SSlab", "SColumn", "SBeam", "SRoof"}
                : new String[] {"SWall", "SSlab", "SRoof", "SColumn", "SBeam", "SDoor", "SWindow", "SOpening", "SSpace", "SStair", "SRailing", "SFurniture", "SLightFixture", "SObject", "SCovering", "SCurtainWall"};
            for (String n : names) {
                Class<?> c = BuildingIndustryDomains.getClass(n);
                if (c != null) out.add(c);
            }
        }
        return new ArrayList<>(out);
    }

    public int getButton() {
        return button;
    }

    public Class<? extends Entity>[] getSelectedClasses() {
        return list.getSelectedValuesList().toArray(new Class[0]);
    }
}
