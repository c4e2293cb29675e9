/*
 * JSON key names as constants; toString returns the key, so e.g. AUTH_TOKEN prints as
 * "auth_token".
 */
package cz.renrotix.enums;

public enum Tags {
	SUCCESS("success"), 
	DATA("data"),
	AUTH_TOKEN("auth_token"),
	OFFER("offer");
	
	private String tag;
	Tags(String tag){
		this.tag=tag;
	}
	
	@Override
	public String toString() {
		return tag;
	}
}
