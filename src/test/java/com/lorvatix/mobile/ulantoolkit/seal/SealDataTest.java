/*
 * Feeds hand-built little-endian buffers to the seal singletons. The resolver's getData must
 * reflect only its latest resolve call. The parser reads length-prefixed strings followed by two
 * longs.
 */
package com.lorvatix.mobile.ulantoolkit.seal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The seal data that a seal fetch answers: the resolver's entries, then the parser's fields.
 */
public class SealDataTest {

    @Test
    public void aResolveWithoutASealEntryKeepsNoSealOfTheCallBefore() {
        // Each buffer holds an int, an int and that many bytes: 17, 2 and {1, 2} (10 bytes), then
        // 16, 1 and {3} (9 bytes). After the second resolve getData is null, so nothing from the
        // first call is kept.
        SealDataResolver resolver = SealDataResolver.getInstance();
        assertTrue(resolver.resolve(ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(17).putInt(2).put(new byte[]{1, 2}).array()));
        assertArrayEquals(new byte[]{1, 2}, resolver.getData());
        assertTrue(resolver.resolve(ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(16).putInt(1).put((byte) 3).array()));
        assertNull(resolver.getData());
    }

    @Test(timeout = 5000)
    public void bytesAfterTheSeventhFieldArePassedOver() {
        // The five strings take 5×4 + 3+6+8+4+9 = 50 bytes and the two longs 16 more, leaving 6
        // zero bytes of the 72. The second long, the seventh field, must come back as getDateTo
        // 2000, and the test fails if parse takes over 5 seconds on those trailing bytes.
        ByteBuffer seal = ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN);
        for (String field : new String[]{"png", "Li Lei", "Lorvatix", "seal", "CN=Li Lei"}) {
            seal.putInt(field.length()).put(field.getBytes());
        }
        seal.putLong(1000L).putLong(2000L);
        SealImage image = SealImageParser.getInstance().parse(seal.array());
        assertEquals("Lorvatix", image.getOrganization());
        assertEquals(2000L, image.getDateTo().getTime());
    }
}
