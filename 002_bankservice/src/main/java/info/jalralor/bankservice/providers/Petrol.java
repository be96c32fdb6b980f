package info.jalralor.bankservice.providers;

/**
 * Цена топлива в том виде, в каком её показывает панель: целое число копеек. Имя - марка топлива
 * (PetrolMark.petrolName, например "92" или "дт").
 */
public class Petrol {
    private final String name;
    private final int price;

    public Petrol(String name, int price) {
        this.name = name;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    @Override
    public String toString() {
        // Name and kopecks with a space between, e.g. "92 5230" for 52.30 roubles.
        return name + " " + price;
    }
}
