/*
 * Plain mutable holder for a profile's group, name and version, where the two-argument constructor
 * leaves group null; a shared DEFAULT tag instance is built through the byte-taking constructor.
 */
package unnamed;

public final class ProfileInfo {
	
	public String group;
	public String name;
	public int version;
	
	public ProfileInfo(String name, int version) {
		this(null, name, version);
	}

	public ProfileInfo(String group, String name, int version) {
		this.group = group;
		this.name = name;
		this.version = version;
	}
	
	public static final class ConstructorTag {
		private ConstructorTag(){}

		// the byte argument only selects this constructor
		public ConstructorTag(byte b) {
			this();
		}
	}
	
	public static final ConstructorTag DEFAULT = new ConstructorTag((byte) 0);
}
