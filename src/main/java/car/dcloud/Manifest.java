/*
 * Groups permission name strings as constants in a nested permission class, so other code can
 * refer to these names without repeating the literal text.
 */
package car.dcloud;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "car.dcloud.permission.C2D_MESSAGE";
        public static final String MESSAGE = "car.dcloud.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "car.dcloud.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "car.dcloud.permission.PROCESS_PUSH_MSG";
        public static final String dcloud = "getui.permission.GetuiService.car.dcloud";
    }
}
