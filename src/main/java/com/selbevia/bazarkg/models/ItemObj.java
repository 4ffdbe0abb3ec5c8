/*
 * Holds the serializable state of one list row: display text, type and key, validation and
 * visibility flags, and selection and position data. clone copies each field into a new ItemObj,
 * passing obj by reference; obj is transient, so it is dropped on serialization.
 */
package com.selbevia.bazarkg.models;

import java.io.Serializable;

// for list items
public class ItemObj implements Serializable {
	public boolean isEnabled = false;
	public boolean isRequired = false;
	public int selectedIndex;
	public String title = null;
	/**
	 * Validation status, which starts as "normal".
	 */
	public String valStatus = "normal";
    public boolean isHidden = false;
	public String hint = null;
	public int type = 0;
	public int inputType = 0;
	public String key = null;
	public String jsonkey = null;
	public String subkey = null;
	/**
	 * Null means no adapter position has been set.
	 */
	public Integer adapterPosition = null;
	public String dataStr = null;
	public String filterStr = null;
	public boolean isShowClearIcon = true;
	public boolean isShowArrowIcon = false;
	public boolean isRequestFocus = false;
	public String selectedData = null;
	public int rowPosition = 0;
	public String anyChoiceStr = "";
	public String defaultTitle;
	transient public Object obj = null;

	public ItemObj(String hint, String title, int type, String key,
                   boolean isEnabled, boolean isRequired, int selectedIndex) {
		this.hint = hint;
		this.title = title;
		this.type = type;
		this.key = key;
		this.isEnabled = isEnabled;
		this.selectedIndex = selectedIndex;
		this.isRequired = isRequired;
	}

    /**
     * Same as the first constructor, and also sets rowPosition.
     */
    public ItemObj(String hint, String title, int type, String key,
                   boolean isEnabled, boolean isRequired, int selectedIndex, int rowPosition) {
        this.hint = hint;
        this.title = title;
        this.type = type;
        this.key = key;
        this.isEnabled = isEnabled;
        this.selectedIndex = selectedIndex;
        this.isRequired = isRequired;
        this.rowPosition = rowPosition;
    }


	/**
	 * Sets only isEnabled; every other field keeps its declared default, and selectedIndex is 0.
	 */
	public ItemObj(Boolean isEnabled){
		this.isEnabled = isEnabled;
	}

	/**
	 * Builds the copy by hand instead of calling super.clone, so any new field must also be copied
	 * here.
	 */
	@Override
	public ItemObj clone() {
		ItemObj clone = new ItemObj(this.hint,
				this.title,
				this.type,
				this.key,
				this.isEnabled,
				this.isRequired,
				this.selectedIndex);
		clone.jsonkey = this.jsonkey;
		clone.subkey = this.subkey;
		clone.isHidden = this.isHidden;
		clone.valStatus = this.valStatus;
		clone.dataStr = this.dataStr;
		clone.selectedData = this.selectedData;
		clone.rowPosition = this.rowPosition;
		clone.anyChoiceStr = this.anyChoiceStr;
		clone.adapterPosition = this.adapterPosition;
		clone.obj = this.obj;
		clone.inputType = this.inputType;
		clone.isShowClearIcon = this.isShowClearIcon;
		clone.filterStr = this.filterStr;
		clone.isShowArrowIcon = this.isShowArrowIcon;
		clone.isRequestFocus = this.isRequestFocus;
		clone.defaultTitle = this.defaultTitle;

		return clone;
	}

}
