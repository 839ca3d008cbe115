package unnamed;

/**
 * Thrown when a profile cannot be made: an unknown type, or a class without the constructor that
 * ProfileManager calls.
 */
public class ProfileCreateException extends Exception {
}
