package synapse;

/**
 * marks a module that moves the robot
 */
interface Drive {
}
