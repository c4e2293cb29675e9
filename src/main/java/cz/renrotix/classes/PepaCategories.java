/*
 * Builds a category tree from JSON: each object gives an id, a name, its nested "sub_categories"
 * (decoded recursively through the same constructor) and an optional icon. Of the icon object,
 * only the "58-red" entry is read. DecodeJSONArray puts a built-in root entry with id 0 at index
 * 0, so the array it returns is one longer than the JSON array. The copy constructor makes a
 * childless entry that keeps only the source's id.
 */
package cz.renrotix.classes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PepaCategories {
	long id;
	String name;
    PepaIcon icon;

    /**
     * Index 0 is kept for the root, so a JSON array of 3 categories yields an array of 4 with the
     * decoded ones at indexes 1 to 3; an empty JSON array yields just the root.
     */
    public static PepaCategories[] DecodeJSONArray(JSONArray data) throws JSONException {
        PepaCategories[] val = new PepaCategories[data.length()+1];
        for (int i = 0; i < val.length-1; i++) {
            val[i+1] = new PepaCategories(data.getJSONObject(i));
        }
        val[0] = PepaCategories.GetMainParent();

        return val;
    }

    /**
     * Root entry with id 0, a fixed name and an empty, non-null subcategory array.
     */
    public static PepaCategories GetMainParent() {
        PepaCategories val = new PepaCategories();
        val.id = 0;
        val.name = "Všechny slevy";
        val.setSubcategorie(new PepaCategories[0]);

        return val;
    }

    public PepaIcon getIcon() {
        return icon;
    }

    public void setIcon(PepaIcon icon) {
        this.icon = icon;
    }

    public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

    PepaCategories(){}

	public PepaCategories(JSONObject obj) throws JSONException{
		id = obj.getLong("id");
		name = obj.getString("name");

		JSONArray jar = obj.getJSONArray("sub_categories");
		// The array is sized first and then filled in place through the getter, which returns this
		// same array.
		setSubcategorie(new PepaCategories[jar.length()]);
		for (int i = 0; i < getSubcategorie().length;i++){
			getSubcategorie()[i] = new PepaCategories(jar.getJSONObject(i));
		}

        // optJSONObject gives null when "icon" is missing, which leaves icon null; if the icon
        // object lacks "58-red", getString throws and the whole decode fails.
        JSONObject icons = obj.optJSONObject("icon");
        if(icons!=null){
            PepaIcon icon = new PepaIcon();
            icon.setRedBig(icons.getString("58-red"));
            this.icon = icon;
        }
	}
	
	/**
	 * Keeps only the id; the name is replaced, subcategories are empty and the icon stays null.
	 */
	public PepaCategories(PepaCategories Source){
		this.id = Source.id;
		this.name = "Vše";
		this.setSubcategorie(new PepaCategories[0]);
	}
	public long getId() {
		return id;
	}
	public String getName() {
		return name;
	}

	public PepaCategories[] getSubcategorie() {
		return subcategorie;
	}

	public void setSubcategorie(PepaCategories[] subcategorie) {
		this.subcategorie = subcategorie;
	}

	private PepaCategories[] subcategorie;
}
