/*
 * Checks two model rules: PaymentData still gives the PayPal email as its holder name after a Java
 * serialization round trip, and POI ordering tells apart distances less than one unit apart.
 */
package com.peldafen.passenger.data.models;

import static org.junit.Assert.assertEquals;

import com.peldafen.passenger.data.Utils;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The rules of the backend records that the payment list and the address lists rest on. */
public class ModelsTest {

    @Test
    public void paypalHolderIsReadAfterTheDataWasSerialized() throws Exception {
        PaymentData paypal = Utils.fromJson("{\"data\":{\"paypal\":{\"paypalEmail\":\"anna@example.com\"}}}", PaymentData.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing and reading through object streams repeats what happens when a screen's saved
        // arguments are restored.
        new ObjectOutputStream(bytes).writeObject(paypal); // as in a saved screen's arguments
        PaymentData restored = (PaymentData) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The holder name comes from the nested paypal data, so that data must survive
        // serialization.
        assertEquals("anna@example.com", restored.getHolderName());
    }

    @Test
    public void placesLessThanAMetreApartSortByDistance() {
        // 0.6 and 0 truncate to the same whole number, so this passes only if the comparison keeps
        // the fraction; the list starts reversed because Collections.sort is stable and would
        // leave far first if the two compared equal.
        POI far = new POI(), near = new POI();
        far.setDistance(0.6f);
        near.setDistance(0f);
        ArrayList<POI> pois = new ArrayList<>(Arrays.asList(far, near));
        Collections.sort(pois);
        assertEquals(Arrays.asList(near, far), pois);
    }
}
