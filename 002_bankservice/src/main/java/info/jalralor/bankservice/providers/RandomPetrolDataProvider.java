/*
 * Test source: each load gives every PetrolMark except error a new price of 4000-6999 kopecks,
 * under the mark's petrolName.
 */
package info.jalralor.bankservice.providers;

import info.jalralor.bankservice.web.petrol.PetrolMark;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Тестовый источник: случайные цены (40.00-70.00 руб.) для каждой марки топлива
 */
public class RandomPetrolDataProvider extends InfoProvider<Petrol> {

    private final Random random = new Random();

    @Override
    protected List<Petrol> load() {
        List<Petrol> petrols = new ArrayList<>();
        for (PetrolMark mark : PetrolMark.values()) {
            // Skipping error leaves one price for each of the other marks, in enum order.
            if (mark != PetrolMark.error) {
                petrols.add(new Petrol(mark.getPetrolName(), 4000 + random.nextInt(3000)));
            }
        }
        return petrols;
    }
}
