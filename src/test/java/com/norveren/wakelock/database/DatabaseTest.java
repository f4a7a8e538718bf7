/*
 * Checks Database row order, which fields each getData type fills, and how ids are given out after
 * deletes.
 */
package com.norveren.wakelock.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norveren.wakelock.entries.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Database database = new Database(RuntimeEnvironment.getApplication()).open();

    @Test
    public void getDataGivesNewestFirstWithNamesForType2AndClassListForType1() {
        database.addItem("a", "a.One");
        database.addItem("b", "b.One");
        database.addItem("a", "a.Two");
        // Type 2 lists rows newest id first and fills in the package and class names.
        List<Item> rows = database.getData(2);
        assertEquals(3, rows.get(0).getId());
        assertEquals("a.Two", rows.get(0).getClassName());
        assertEquals("b", rows.get(1).getPackageName());
        assertEquals("a.One", rows.get(2).getClassName());

        // getData(1) appends to the shared static list, so the list is cleared first; it adds
        // class names in id order and leaves each item's className null.
        Item.classList.clear();
        rows = database.getData(1);
        assertEquals(Arrays.asList("a.One", "b.One", "a.Two"), Item.classList);
        assertEquals(3, rows.get(0).getId());
        assertNull(rows.get(0).getClassName());
    }

    @Test
    public void deletingTheLastRowRestartsIdsAtOne() {
        database.addItem("a", "a.One");
        database.addItem("a", "a.Two");
        database.delete(1);
        assertEquals(1, database.getCount());
        // Ids keep rising while any row remains, so with id 2 left the next row gets 3; numbering
        // restarts at 1 only after the table is empty.
        assertEquals(3, database.addItem("a", "a.Three"));
        database.delete(2);
        database.delete(3);
        assertEquals(0, database.getCount());
        assertEquals(1, database.addItem("b", "b.One"));
    }
}
