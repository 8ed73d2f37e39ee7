/*
 * Read-only description of one drug from the bundled dictionary. It holds identifying data (id,
 * name, strength, code, maker, category), then free-text sections on indication, composition,
 * packaging, dosage, adverse reactions, warnings, contraindications, use in pregnancy, in children
 * and in older people, and interactions. The class has only getters, so whatever deserializes the
 * data file fills the fields and callers cannot change them.
 */
package com.quarator.emr.android.common.dao.entity;

/**
 * 药品字典中的一条药品说明（随应用发布的assets/drugs.json）。字段名与数据文件一致。
 */
public class DrugEntity {
	private int id;
	private String name;
	private String unit;
	private String code;
	private String manufacturer;
	private String category;
	/**
	 * The text sections hold the dictionary's wording as is; this class neither parses nor formats
	 * them.
	 */
	private String indication;
	private String composition;
	private String pack;
	private String direction_for_use;
	private String adverse_reaction;
	private String warning;
	private String contraindication;
	private String pregnant;
	private String kid;
	private String old_people;
	private String drug_interaction;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Strength shown after the name, such as "5mg"; may be null. */
	public String getUnit() {
		return unit;
	}

	public String getCode() {
		return code;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getCategory() {
		return category;
	}

	public String getIndication() {
		return indication;
	}

	public String getComposition() {
		return composition;
	}

	public String getPack() {
		return pack;
	}

	public String getDirection_for_use() {
		return direction_for_use;
	}

	public String getAdverse_reaction() {
		return adverse_reaction;
	}

	public String getWarning() {
		return warning;
	}

	public String getContraindication() {
		return contraindication;
	}

	public String getPregnant() {
		return pregnant;
	}

	public String getKid() {
		return kid;
	}

	public String getOld_people() {
		return old_people;
	}

	public String getDrug_interaction() {
		return drug_interaction;
	}
}
