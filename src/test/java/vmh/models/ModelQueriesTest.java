/*
 * Tests the model queries of Provider, VMHNumber, Category, SviNode, Card and UpdateTime directly
 * on the app database. StubServers is stopped for the whole class. Before each test the listed
 * tables are emptied, Category's static cache is reset by reflection, and a fixed set of
 * categories, providers, numbers and provider-category links is inserted through parameterised
 * INSERTs. Each test then calls the static queries and maps the results to names or ids, so whole
 * ordered lists compare in one assertion.
 */
package vmh.models;

import android.database.sqlite.SQLiteDatabase;

import helpers.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.StubServers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Model queries no screen uses, on the DB asset's schema with rows put in here. */
@RunWith(RobolectricTestRunner.class)
public class ModelQueriesTest {

    /**
     * Writable handle to Utils.vmhDB, fetched again in each setUp.
     */
    private SQLiteDatabase db;

    /** No server: App's start-up sync must not write into the tables while these tests run. */
    @BeforeClass
    public static void noServer() {
        StubServers.stop();
    }

    @Before
    public void setUp() throws Exception {
        db = Utils.vmhDB.getWritableDatabase();
        // Emptying these tables first keeps rows that are already there out of every result.
        for (String t : new String[]{"provider", "number", "providercategory", "category", "svinode", "dtmfformfield", "card"})
            db.execSQL("DELETE FROM " + t);
        // Category keeps the settings' id lists in a process-wide cache; each test starts from the settings.
        Field arrays = Category.class.getDeclaredField("arrays");
        // The field is private and static, so setAccessible is needed, and set(null, null) clears
        // it for the class.
        arrays.setAccessible(true);
        arrays.set(null, null);

        // defaut is 1 for categories 1 and 2 and 0 for 3, Energie, which the category tests then
        // treat as the optional one.
        category(1, "Banque", 1);
        category(2, "assurance", 1);
        category(3, "Energie", 0);
        // Arguments are id, name, supplier (plugin) name, parent id with -1 for top level, and a
        // nullable ranking.
        provider(1, "Alpha", "alpha", -1, 2);        // own numbers, no child
        provider(2, "Beta", "beta", -1, null);       // children with numbers
        provider(3, "Gamma", "gamma", -1, null);     // own numbers, a child without any: left out
        provider(4, "Delta", "delta", -1, null);     // nothing
        provider(5, "epsilon", "eps", -1, 1);
        provider(6, "alef", "alef", -1, null);
        provider(7, "Zeta", "", -1, null);           // no supplier name
        provider(10, "Kid", "kid", 2, null);
        provider(11, "Empty kid", "", 2, null);
        provider(12, "Gamma kid", "", 3, null);
        // Arguments are id, provider id, skill, segment and ranking.
        number(1, 1, "Assistance", 1, 1);
        number(2, 2, "Parent line", 1, 0);
        number(3, 3, "Gamma line", 1, 0);
        number(4, 5, "Eps line", 2, 0);
        number(5, 6, "Alef line", 2, 0);
        number(6, 7, "Zeta line", 2, 0);
        number(7, 10, "B skill", 1, 1);
        number(8, 10, "A skill", 1, 1);
        number(9, 10, "Pro line", 2, 0);
        number(10, 99, "Assistance", 1, 0);           // its provider row is missing
        // Providers 1, 2, 5, 6 and 7 go under category 1, and 4 and 1 under category 3, so
        // provider 1 has two categories, 4 only the optional one and 3 none.
        for (int p : new int[]{1, 2, 5, 6, 7})
            row("providercategory", "provider_id,category_id", p, 1);
        row("providercategory", "provider_id,category_id", 4, 3);
        row("providercategory", "provider_id,category_id", 1, 3);
    }

    private void row(String table, String columns, Object... values) {
        // One ? per value, e.g. three values give "?,?,?"; the values are bound by execSQL, so a
        // null ranking is stored as SQL NULL.
        String marks = String.join(",", java.util.Collections.nCopies(values.length, "?"));
        db.execSQL("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values);
    }

    private void category(int id, String name, int defaut) {
        row("category", "cat_id,cat_name,defaut", id, name, defaut);
    }

    private void provider(int id, String name, String plugin, int parent, Integer ranking) {
        row("provider", "provider_id,provider_name,plugin_name,parent_id,ranking", id, name, plugin, parent, ranking);
    }

    private void number(int id, int provider, String skill, int segment, int ranking) {
        // The dialled number is 080000000 followed by the id, e.g. id 10 gives 08000000010.
        row("number", "number_id,provider_id,skill,segment,number,ranking", id, provider, skill, segment, "080000000" + id, ranking);
    }

    private static List<String> names(List<Provider> providers) {
        List<String> out = new ArrayList<>();
        for (Provider p : providers) out.add(p.getName());
        return out;
    }

    private static List<Integer> ids(List<?> items) {
        List<Integer> out = new ArrayList<>();
        for (Object o : items)
            out.add(o instanceof VMHNumber ? ((VMHNumber) o).getId() : o instanceof Category ? ((Category) o).getId()
                    : ((SviNode) o).getId());
        return out;
    }

    @Test
    public void providerListsKeepThoseWithNumbersRankedFirst() {
        // Top-level only; own numbers without children, or children that have numbers.
        assertEquals(Arrays.asList("Alpha", "Beta", "Zeta", "alef", "epsilon"), sorted(names(Provider.getProviders())));
        // Ranked by ranking, then unranked by name ignoring case; no supplier name: dropped.
        assertEquals(Arrays.asList("epsilon", "Alpha", "alef", "Beta"), names(Provider.getSuppliers(1)));
        // Beta's children Kid and Empty kid reduce to Kid.
        assertEquals(Arrays.asList("Kid"), names(Provider.getProvider(2).getChildProviders()));
        // Suppliers are found by plugin name, and an unknown name gives null.
        assertEquals("Beta", Provider.getBySupplier("beta").getName());
        assertNull(Provider.getBySupplier("none"));
    }

    private static List<String> sorted(List<String> l) {
        // Sorts in place in natural String order, upper case before lower case, so the comparison
        // does not depend on query order.
        java.util.Collections.sort(l);
        return l;
    }

    @Test
    public void numbersOfAProviderComeBeforeItsParents() {
        Provider kid = Provider.getProvider(10);
        // Kid's own segment-1 numbers come first, 8 before 7 because "A skill" sorts before "B
        // skill" at equal ranking, then number 2 of its parent Beta.
        assertEquals(Arrays.asList(8, 7, 2), ids(kid.getNumbersWithTypeService(1)));
        // Kid's numbers 7, 8 and 9 span segments 1 and 2, giving the type services 1 and 2.
        assertEquals(Arrays.asList(1, 2), kid.getTypeServices());
        // A segment's numbers by ranking, then skill.
        assertEquals(Arrays.asList(10, 3, 2, 8, 1, 7), ids(VMHNumber.numbersBySegment(1)));
    }

    @Test
    public void searchesUseTheLikePatternAsGiven() {
        // The argument is the LIKE pattern itself, so without % "Alph" must match a whole name;
        // "%LPH%" matching Alpha shows that the match ignores case.
        assertEquals(Arrays.asList("Alpha"), names(Provider.findProviders("%LPH%")));
        assertTrue(Provider.findProviders("Alph").isEmpty());
        // Skill and provider name in either order; numbers without a provider row are left out.
        assertEquals(Arrays.asList(1), ids(VMHNumber.findNumbers("Assistance Alpha")));
        // A pattern with its own wildcards and the words in reverse order still finds only number
        // 1.
        assertEquals(Arrays.asList(1), ids(VMHNumber.findNumbers("%alpha assist%")));
    }

    @Test
    public void categoryOrderAndOptionalLists() {
        // optionalCats holds category ids joined by underscores; 9 is not a category.
        Utils.setSetting("optionalCats", "9_1");
        // Listed ids first in list order, unknown ids dropped, the others appended by name.
        assertEquals(Arrays.asList(1, 2), ids(Category.getCategories(false)));
        // Reading the list rewrites the setting in its cleaned order, 9_1 becoming 1_2: 1 kept, 9
        // dropped, 2 appended.
        assertEquals("1_2", Utils.getSetting("optionalCats"));
        // Energie, the category with defaut 0, is the only optional one.
        assertEquals(Arrays.asList(3), ids(Category.getCategories(true)));

        // changeOrder takes the complete new order of the listed categories.
        Category.changeOrder(new ArrayList<>(Arrays.asList(Category.getCategory(2), Category.getCategory(1))));
        assertEquals(Arrays.asList(2, 1), ids(Category.getCategories(false)));

        Category energy = Category.getCategory(3);
        assertTrue(energy.isOptional());
        // changeOptionals(true) moves the optional category into the list, here at the front (3,
        // 2, 1); changeOptionals(false) on category 1 takes it out, records "1" in removedCats and
        // makes it optional.
        energy.changeOptionals(true);
        assertFalse(energy.isOptional());
        assertEquals(Arrays.asList(3, 2, 1), ids(Category.getCategories(false)));
        Category.getCategory(1).changeOptionals(false);
        assertEquals("1", Utils.getSetting("removedCats"));
        assertEquals(Arrays.asList(1), ids(Category.getCategories(true)));
        // At least one of these changes sends a vmh_resetList broadcast, found among the
        // broadcasts Robolectric recorded.
        assertTrue(shadowOf(Utils.app).getBroadcastIntents().stream().anyMatch(i -> "vmh_resetList".equals(i.getAction())));
    }

    @Test
    public void providerIsAvailableUnlessAllItsCategoriesAreOptional() {
        assertTrue(Provider.getProvider(1).isAvailable());   // categories 1 and 3
        assertFalse(Provider.getProvider(4).isAvailable());  // only category 3, optional
        assertTrue(Provider.getProvider(3).isAvailable());   // none
    }

    @Test
    public void sviTreeCardsAndUpdateTime() {
        row("dtmfformfield", "dtmfformfield_id,name,label", 5, "contract", "Contract number");
        row("svinode", "svinode_id,label,number_id,parent_id,level", 1, "Root", 1, -1, 0);
        row("svinode", "svinode_id,label,dtmfformfield_id,number_id,parent_id,level", 2, "Ask", 5, 1, 1, 1);
        row("svinode", "svinode_id,label,number_id,parent_id,level", 3, "Level 0, has a parent", 1, 1, 0);
        assertEquals(Arrays.asList(1, 2, 3), ids(SviNode.getSviNodesFromNumber(1)));
        // Roots are picked by parent -1, not by level: node 3 has level 0 yet is listed under
        // parent 1.
        assertEquals(Arrays.asList(1), ids(SviNode.getRootSviNodesFromNumber(1)));
        assertEquals(Arrays.asList(2, 3), ids(SviNode.getSviNodesFromParent(1)));
        SviNode ask = SviNode.getSviNode(2);
        assertEquals(1, ask.getParent().getId());
        // Node 2 resolves its form field through dtmfformfield_id; node 1 has none and gives null,
        // as does the unknown node 42.
        assertEquals("contract", ask.getDtmfFormField().getName());
        assertNull(SviNode.getSviNode(1).getDtmfFormField());
        assertNull(SviNode.getSviNode(42));

        row("card", "card_id,provider_id,title", 2, 1, "Second");
        // Card 1 points to provider 99, which has no row, so getProvider returns null while both
        // cards are still listed.
        row("card", "card_id,provider_id,title", 1, 99, "First");
        assertEquals(2, Card.getCards(Utils.vmhDB).size());
        assertEquals("Alpha", Card.getCard(2).getProvider().getName());
        assertNull(Card.getCard(1).getProvider());

        Calendar when = Calendar.getInstance();
        // With milliseconds zeroed, the time read back must equal the written one to the
        // millisecond.
        when.set(Calendar.MILLISECOND, 0);
        UpdateTime.updateTime(when);
        assertEquals(when.getTimeInMillis(), UpdateTime.getUpdateTime().getTimeInMillis());
        // A stored value that is not a date makes getUpdateTime return null.
        db.execSQL("UPDATE updateTime SET lastUpdate=?", new Object[]{"not a date"});
        assertNull(UpdateTime.getUpdateTime());
    }
}
