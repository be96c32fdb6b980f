/*
 * Maps the ticker-speed choices shown to users onto editor Format codes. FROM_PARENT means the
 * group's setting applies instead.
 */
package info.jalralor.bankservice.devices;

import info.jalralor.editor.domain.Format;

public enum DataStringProfile {
	DYNAMIC_FAST("Бегущая строка(быстро)", Format.STR_HIGH_SPEED),
	DYNAMIC_MEDIUM("Бегущая строка(средне)", Format.STR_MEDIUM_SPEED),
	DYNAMIC_LOW("Бегущая строка(медленно)", Format.STR_LOW_SPEED),
	STATIC("Статическая строка", Format.STR_LSCROLL),
	FROM_PARENT("Согласно группе", null);
	private String profileName;
	private Format profileValue;

	DataStringProfile(String profileName, Format profileValue) {
		this.profileName = profileName;
		this.profileValue = profileValue;
	}

	public String getProfileName() {
		return this.profileName;
	}

	/**
	 * Requires a profile that carries a Format. FROM_PARENT has none, so resolve it to a concrete
	 * profile before calling this.
	 */
	public int getProfileValue() {
		return this.profileValue.getValue();
	}

	@Override
	public String toString() {
		return profileName;
	}

	/**
	 * Matches the display name exactly. Unknown or null text falls back to STATIC.
	 */
	public static DataStringProfile fromDesc(String description) {
		for (DataStringProfile stringProfile : values()) {
			if (stringProfile.profileName.equals(description)) {
				return stringProfile;
			}
		}

		return STATIC;
	}
}
