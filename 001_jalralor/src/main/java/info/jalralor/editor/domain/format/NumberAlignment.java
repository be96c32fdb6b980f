/*
 * Lists the number alignment modes, each pairing a numeric code with a Russian hint held in public
 * fields.
 */
package info.jalralor.editor.domain.format;

public enum NumberAlignment {
	ALIGN_NONE (0, "Нет выравнивания"),
	ALIGN_LEFT (1, "Выравнивание слева"),
	ALIGN_CENTER (2, "Выравнивание по центру"),
	ALIGN_RIGHT (3, "Выравнивание справа");
	
	public int code;
	public String hint;
	
	private NumberAlignment(int code, String hint) {
		this.code = code;
		this.hint = hint;
	}
	
}
