package synapse;

/**
 * marks a module that aims and fires the gun
 */
interface Gun {
}
