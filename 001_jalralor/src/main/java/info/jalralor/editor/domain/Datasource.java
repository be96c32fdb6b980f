/*
 * Enumerates the data sources the editor knows, each with a numeric id, an item count, a per-item
 * size and a Russian label. A static map, filled once every constant exists, lets getById turn a
 * stored id back into its constant. editableDataSources returns a fixed subset in a fixed order.
 * toString gives the label, while getName gives the constant's identifier.
 */
package info.jalralor.editor.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum Datasource implements Serializable {
	NONE(0, 1, 1, "Не определен"), 
	RTC(1, 1, 4, "Часы"),
	TEMPERATURE(2, 1, 4, "Температура"),
	ILLUMINATION(3, 1, 4, "Освещенность"),
	PRESSURE(4, 1, 4, "Давление"),
	HUMIDITY(5, 1, 4, "Влажность"),
	RADIATION(6, 1, 4, "Радиация"),
	
	CONST_INT(12, 256, 4, "Пост. число"),
	CONST_STRING(9, 32, 128, "Пост. строка"),
	CONST_IMAGE(16, 32, 128, "Пост. изобр."),
	COLOR_CONST_IMAGE(20, 32, 128, "Пост. изобр. цвет"),
	
	PERSISTENT_INT(10, 256, 4, "Энергонез. число"),
	PERSISTENT_STRING(0x07, 2, 1024, "Энергонез. строка"),
	PERSISTENT_STRING_CASTRATED(21, 16, 128,"Энергонез. строка укор."),
	NVSIMAGE(23, 16, 128, "Энергонез. изобр. укор."),
	NVSIMAGE4(25, 16, 128, "Энергонез. изобр. цвет. укор."),

	TRANSIENT_INT(11, 256, 4, "Опер. число"),
	TRANSIENT_STRING(8, 32, 128, "Опер. строка"),
	TRANSIENT_STRING_CASTRATED(22, 128, 32,"Опер. строка укор."),
	TRANSIENT_IMAGE(15, 32, 128,"Опер. изобр."),
	RSIMAGE(24, 128, 32, "Опер. изобр. укор."),
	COLOR_TRANSIENT_IMAGE(19, 32, 128, "Опер. изобр. цвет."),
	RSIMAGE4(26, 128, 32, "Опер. изобр. цвет. укор."),

	EECONST(17, 16, 2, "Константа EECONST"),
	TIMER(13, 64, 4, "Таймер");
	
	private int mId;
	private int mItemCount;
	private int mSize;
	private String mDescr;
	
	
	private Datasource(int id, int itemCount, int size, String descr) {
		mId = id;
		mItemCount = itemCount;
		mSize = size;
		mDescr = descr;
	}
	
	public int getId() {return mId;}
	public int getItemCount() {return mItemCount;}
	public int getSize() {return mSize;}
	@Override
	public String toString() {return mDescr;}
	/**
	 * Enum.toString would return the constant name, but toString is overridden with the label, so
	 * this calls the inherited version to get the identifier, e.g. "CONST_INT".
	 */
	public String getName() {return super.toString();}
	
	/**
	 * Looks the id up in the static map. An id no constant uses, e.g. 14, raises
	 * ClassNotFoundException rather than returning null.
	 */
	public static Datasource getById(int id) throws ClassNotFoundException {
		Datasource result = map.get(id);
		if (result==null) throw new ClassNotFoundException();
		return result;
	}

	

	
	/**
	 * Builds a new array on each call, so callers may change it. NONE, the sensor sources other
	 * than RTC, CONST_INT, CONST_STRING and CONST_IMAGE are left out.
	 */
	public static Datasource[] editableDataSources() {
		return new Datasource[] {
			RTC,
			PERSISTENT_STRING, TRANSIENT_STRING,
			PERSISTENT_STRING_CASTRATED, TRANSIENT_STRING_CASTRATED,
			PERSISTENT_INT, TRANSIENT_INT,
	
			TIMER, 

			TRANSIENT_IMAGE,
			EECONST,
			COLOR_TRANSIENT_IMAGE,
			COLOR_CONST_IMAGE,
			NVSIMAGE, RSIMAGE,
			NVSIMAGE4, RSIMAGE4,
		};
	}
	
	/**
	 * Enum constants are built before this initializer and the static block below run, so the
	 * constructor cannot use the map. Each id is distinct; a repeated id would silently replace
	 * the earlier constant.
	 */
	private static final Map<Integer, Datasource> map = new HashMap<Integer, Datasource>();
	static {
		for (Datasource d : Datasource.values()) {
			map.put(d.getId(), d);
		}
	}	
}
