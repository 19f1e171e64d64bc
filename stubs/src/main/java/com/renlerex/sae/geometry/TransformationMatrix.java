/* Stand-in for the host program's TransformationMatrix: only what this project calls. */
package com.renlerex.sae.geometry;

import javax.media.j3d.Transform3D;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A rigid transformation; identity when new. */
public class TransformationMatrix extends Transform3D {

    public void setLocation(double x, double y, double z) {
        setTranslation(new Vector3d(x, y, z));
    }

    /** Sets the rotation whose columns are the given axes. */
    public void setRotation(Vector3d xAxis, Vector3d yAxis, Vector3d zAxis) {
        Matrix3d m = new Matrix3d();
        m.setColumn(0, xAxis);
        m.setColumn(1, yAxis);
        m.setColumn(2, zAxis);
        setRotation(m);
    }

    /** The point the transformation moves the origin to. */
    public Point3d getLocation() {
        Vector3d t = new Vector3d();
        get(t);
        return new Point3d(t);
    }
}
