package synapse;

/**
 * marks a module that turns the radar
 */
interface Scanner {
}
