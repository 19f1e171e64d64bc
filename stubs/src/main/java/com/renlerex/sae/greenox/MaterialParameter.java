/* Stand-in for the host program's MaterialParameter: only what this project calls. */
package com.renlerex.sae.greenox;

import com.renlerex.sae.geometry.MaterialInfo;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.vecmath.Color3f;
import java.awt.Color;
import java.awt.Component;

/** A colour with its transparency, as the view shows something. */
public class MaterialParameter extends ConstraintParameter {
    private static final long serialVersionUID = 1L;

    public MaterialParameter(Constraint rule, String id, MaterialInfo value) {
        super(rule, id, value);
    }

    public MaterialInfo getMaterialValue() {
        return (MaterialInfo) getValue();
    }

    /** Host: "R,G,B,T": colour components 0-255 and the transparency in per cent. */
    public void parseValue(String text) {
        String[] v = text.split(",");
        setValue(new MaterialInfo(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim())));
    }

    protected ConstraintParameterSettingPanel<?> createSettingParameterPanel() {
        return new ConstraintParameterSettingPanel<MaterialParameter>(this) {
            protected Component createValueComponent() {
                JButton button = new JButton("   ");
                Color3f c = new Color3f();
                if (getMaterialValue() != null) getMaterialValue().getColor(c);
                button.setBackground(c.get());
                button.addActionListener(e -> {
                    Color chosen = JColorChooser.showDialog(button, getName(), button.getBackground());
                    if (chosen == null) return;
                    float transparency = getMaterialValue() == null ? 0 : getMaterialValue().transparency;
                    setValue(new MaterialInfo(chosen.getRed(), chosen.getGreen(), chosen.getBlue(), Math.round(transparency * 100)));
                    button.setBackground(chosen);
                    notifyParameterChange();
                });
                return button;
            }
        };
    }
}
