/*
 * Checks how TransformerFactory resolves names: an unknown name yields a NoEffectTransformer, and
 * "INTERNAL" yields a DefaultTransformer that is equal on repeated lookup. The factory is
 * initialized again before each test.
 */
package de.talletec.pes.state.test;

import de.talletec.pes.state.engine.DefaultTransformer;
import de.talletec.pes.state.engine.NoEffectTransformer;
import de.talletec.pes.state.engine.Transformer;
import de.talletec.pes.state.engine.TransformerFactory;

import java.io.IOException;

import junit.framework.TestCase;

public class TransformerFactoryTest extends TestCase {

    @Override
    public void setUp() throws IOException {
        // Initialization runs before every test; an I/O failure fails the test.
        TransformerFactory.initialize();
    }

    public void testGetTransformerString() {
        Transformer t = TransformerFactory.getTransformer("someinvalidname");
        System.out.println(t.getClass());
        // The exact class is compared, so a subclass of NoEffectTransformer would fail this
        // assertion.
        assertTrue(t.getClass().equals(NoEffectTransformer.class));

        t = TransformerFactory.getTransformer("INTERNAL");
        System.out.println(t.getClass());
        assertTrue(t.getClass().equals(DefaultTransformer.class));
        // The same name is looked up a second time, after the unknown-name lookup, and the result
        // is compared with the first using assertEquals.
        Transformer t2 = TransformerFactory.getTransformer("INTERNAL");
        // transformers are singletons
        assertEquals(t, t2);
    }

}
