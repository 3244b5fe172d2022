// Stand-in for Sable's PhysicsConstraintHandle: a joint that records the motor set on each axis.
package dev.ryanhcode.sable.api.physics.constraint;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class PhysicsConstraintHandle {
    private final Map<ConstraintJointAxis, Motor> motors = new EnumMap<>(ConstraintJointAxis.class);
    private final BooleanSupplier valid;

    public PhysicsConstraintHandle(BooleanSupplier valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid.getAsBoolean();
    }

    public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean hasMaxForce, double maxForce) {
        motors.put(axis, new Motor(target, stiffness, damping));
    }

    /** The motor last set on the axis, or null. */
    public Motor motor(ConstraintJointAxis axis) {
        return motors.get(axis);
    }

    public record Motor(double target, double stiffness, double damping) {
    }
}
