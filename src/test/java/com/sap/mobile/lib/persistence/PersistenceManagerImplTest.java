/*
 * Tests PersistenceManagerImpl as an encrypted store for server and local OData entries, metadata
 * documents, delta links, request queue tables and the route blob. The open helper and the
 * EncryptionKeyManager key are static, so every operation first needs a key from getEncryptionKey
 * or setEncryptionKey. endProcess closes the store and clears both statics so that each test
 * starts as a fresh process would. Each schema object doubles as a query: fields left null are not
 * matched, and the key fields select the row that update and delete work on.
 */
package com.sap.mobile.lib.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;

import com.sap.mobile.lib.persistence.dao.model.DeltaLinkSchema;
import com.sap.mobile.lib.persistence.dao.model.IDbSchema;
import com.sap.mobile.lib.persistence.dao.model.MetaDocumentSchema;
import com.sap.mobile.lib.persistence.dao.model.ODataEntryLocal;
import com.sap.mobile.lib.persistence.dao.model.ODataEntryServer;
import com.sap.mobile.lib.persistence.dao.model.RequestSchema;
import com.sap.mobile.lib.persistence.dao.model.RouteManagerSchema;
import com.sap.mobile.lib.supportability.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersistenceManagerImplTest {

	private static final String FEED = "http://host/sap/opu/odata/sap/ZSALESORDERXX_SRV/SOHeaders";
	private static final String QUEUE = "[http://host:8080/app]";

	private final Context context = RuntimeEnvironment.getApplication();

	/** The key and the open helper are static: each test starts as a fresh process would. */
	@After
	public void endProcess() throws Exception {
		// The store is closed before the helper field is nulled, so a later test opens it again
		// with its own key.
		new PersistenceManagerImpl(context, null).close();
		Field helper = PersistenceManagerImpl.class.getDeclaredField("dbHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		// The package-visible field is reset directly, with no need for reflection.
		EncryptionKeyManager.encryptionKey = null;
	}

	private static byte[] b(String s) {
		return s.getBytes();
	}

	private static ODataEntryServer server(String id) {
		// Only the feed URL and the entry id are set, which are enough to match one server row.
		return new ODataEntryServer(FEED, id, null, null, null);
	}

	private static ODataEntryLocal local(String id) {
		// A local entry is matched by its id.
		return new ODataEntryLocal(id, null, null, "SOHeader", null);
	}

	@Test
	public void appKeepsEntriesDocumentsLinksRequestsAndRoutesUnderItsKey() throws Exception {
		EncryptionKeyManager.getEncryptionKey(context);
		PersistenceManagerImpl pm = new PersistenceManagerImpl(context, new Logger());

		pm.persistEntries(Arrays.asList(new ODataEntryServer(FEED, "1", b("<e1/>"), "SOHeader", "t1"),
				new ODataEntryServer(FEED, "2", b("<e2/>"), "SOHeader", "t1")));
		// The fields left null in the update keep their stored values. The entity type stays
		// SOHeader while the data and the timestamp change.
		pm.updateEntry(new ODataEntryServer(FEED, "2", b("<e2b/>"), null, "t2"));
		ODataEntryServer read = (ODataEntryServer) pm.getEntry(server("2"), null).get(0);
		assertEquals(FEED + " 2 <e2b/> SOHeader t2", read.getUrlKey() + " " + read.getEntryId() + " "
				+ new String(read.getOdataEntry()) + " " + read.getEntityType() + " " + read.getTimestamp());
		pm.deleteEntry(server("1"));
		// Querying with only the feed URL returns every remaining row of that feed.
		assertEquals(1, pm.getEntry(new ODataEntryServer(FEED, null, null, null, null), null).size());

		pm.persistEntry(new ODataEntryLocal("L1", b("<new/>"), "CREATED", "SOHeader", "t3"));
		// Only the state changes: the data, the entity type and the timestamp stay as they were
		// stored.
		pm.updateEntry(new ODataEntryLocal("L1", null, "UPDATED", null, null));
		ODataEntryLocal loc = (ODataEntryLocal) pm.getEntry(local("L1"), null).get(0);
		assertEquals("L1 <new/> UPDATED SOHeader t3", loc.getEntryId() + " " + new String(loc.getOdataEntry())
				+ " " + loc.getState() + " " + loc.getEntityType() + " " + loc.getTimestamp());

		// The document type is part of the key next to the URL.
		pm.persistEntry(new MetaDocumentSchema(FEED, b("<edmx/>"), 2));
		pm.updateEntry(new MetaDocumentSchema(FEED, b("<edmx2/>"), 2));
		MetaDocumentSchema doc = (MetaDocumentSchema) pm.getEntry(new MetaDocumentSchema(FEED, null, 2), null).get(0);
		assertEquals("<edmx2/> 2", new String(doc.getDocument()) + " " + doc.getDocumentType());

		pm.persistEntry(new DeltaLinkSchema(FEED, "!deltatoken=1"));
		pm.updateEntry(new DeltaLinkSchema(FEED, "!deltatoken=2"));
		assertEquals("!deltatoken=2", ((DeltaLinkSchema) pm.getEntry(new DeltaLinkSchema(FEED, null), null).get(0)).getDeltaLink());

		// The request queue table is named by this string and has to be created before rows go
		// into it.
		pm.createTable(new RequestSchema(QUEUE, null, null, null));
		pm.persistEntry(new RequestSchema(QUEUE, b("request"), "blob1", "PROCESSING"));
		assertTrue(pm.isRequestInserted(new RequestSchema(QUEUE, null, "blob1", null)));
		// The blob id selects the request row whose state changes.
		pm.updateEntry(new RequestSchema(QUEUE, null, "blob1", "NOT_PROCESSED"));
		RequestSchema req = (RequestSchema) pm.getEntry(new RequestSchema(QUEUE, null, null, "NOT_PROCESSED"), null).get(0);
		assertEquals("request blob1", new String(req.getBlobCloumn()) + " " + req.getBlobIdColumn());
		ContentValues processing = new ContentValues();
		processing.put("STATE", "PROCESSING");
		// A raw update with a where clause moves every NOT_PROCESSED row to PROCESSING.
		pm.update(new RequestSchema(QUEUE, null, null, null), processing, "STATE='NOT_PROCESSED'", null);
		// A query with no match returns null, not an empty list.
		assertNull(pm.getEntry(new RequestSchema(QUEUE, null, null, "NOT_PROCESSED"), null));
		// Only the request table created above is listed.
		assertEquals(Arrays.asList(QUEUE), pm.getTableNames());

		RouteManagerSchema routes = new RouteManagerSchema();
		routes.setBlobCloumn(b("routes"));
		// replace keeps the route blob as a single row.
		pm.replace(routes);
		assertArrayEquals(b("routes"), ((RouteManagerSchema) pm.getEntry(new RouteManagerSchema(), null).get(0)).getBlobCloumn());

		// A second instance works on the same data, so its deletes are seen through the first one.
		PersistenceManagerImpl other = new PersistenceManagerImpl(context, new Logger());
		other.deleteEntries(Arrays.asList(local("L1")));
		other.deleteEntry(new MetaDocumentSchema(FEED, null, 2));
		other.deleteEntry(new DeltaLinkSchema(FEED, null));
		other.deleteEntry(new RequestSchema(QUEUE, null, "blob1", null));
		assertNull(pm.getEntry(local("L1"), null));
		assertNull(pm.getEntry(new MetaDocumentSchema(FEED, null, 2), null));
		assertNull(pm.getEntry(new DeltaLinkSchema(FEED, null), null));
		assertFalse(pm.isRequestInserted(new RequestSchema(QUEUE, null, "blob1", null)));
	}

	@Test
	public void aSecondRowWithTheSameKeyReplacesTheFirstAndLocalEntriesStayApart() throws Exception {
		EncryptionKeyManager.getEncryptionKey(context);
		PersistenceManagerImpl pm = new PersistenceManagerImpl(context, new Logger());
		pm.persistEntry(new ODataEntryServer(FEED, "1", b("<old/>"), "SOHeader", "t1"));
		// A batch insert with the same key replaces the earlier row instead of adding one.
		pm.persistEntries(Arrays.asList(new ODataEntryServer(FEED, "1", b("<new/>"), "SOHeader", "t2")));
		// A local entry with the same id goes to its own table and leaves the server row alone.
		pm.persistEntry(new ODataEntryLocal("1", b("<local/>"), "CREATED", "SOHeader", "t3"));
		RouteManagerSchema routes = new RouteManagerSchema();
		routes.setBlobCloumn(b("r1"));
		pm.replace(routes);
		routes.setBlobCloumn(b("r2"));
		pm.replace(routes);

		List<IDbSchema> stored = pm.getEntry(server("1"), null);
		assertEquals(1, stored.size());
		assertArrayEquals(b("<new/>"), ((ODataEntryServer) stored.get(0)).getOdataEntry());
		List<IDbSchema> route = pm.getEntry(new RouteManagerSchema(), null);
		assertEquals(1, route.size());
		assertArrayEquals(b("r2"), ((RouteManagerSchema) route.get(0)).getBlobCloumn());

		// an entry without its key changes no row
		try {
			// With no key fields set, delete throws instead of matching rows.
			pm.deleteEntry(new ODataEntryServer(null, null, null, null, null));
			fail("deleted");
		} catch (PersistenceException expected) {
		}
		try {
			pm.updateEntry(new ODataEntryLocal(null, null, "UPDATED", null, null));
			fail("updated");
		} catch (PersistenceException expected) {
		}
		// The state is still CREATED, so the refused update changed nothing.
		assertEquals("CREATED", ((ODataEntryLocal) pm.getEntry(local("1"), null).get(0)).getState());

		pm.deleteEntry(local("1"));
		// Deleting the local entry leaves the server entry with the same id in place.
		assertNull(pm.getEntry(local("1"), null));
		assertArrayEquals(b("<new/>"), ((ODataEntryServer) pm.getEntry(server("1"), null).get(0)).getOdataEntry());
	}

	@Test
	public void nothingWorksBeforeTheKeyIsSetAndAWrongKeyIsRefused() throws Exception {
		// Before any key exists, every operation is refused.
		PersistenceManagerImpl pm = new PersistenceManagerImpl(context, new Logger());
		assertRefused(pm);
		try {
			// setEncryptionKey is refused until getEncryptionKey has generated a key.
			EncryptionKeyManager.setEncryptionKey("any", context);
			fail("a key set before one was generated");
		} catch (PersistenceException expected) {
		}
		// The generated key is kept so that access can be restored at the end.
		String key = EncryptionKeyManager.getEncryptionKey(context);
		pm.persistEntry(new ODataEntryServer(FEED, "1", b("<e/>"), "SOHeader", "t1"));

		// Clearing only the in-memory key acts like a later process whose data is still stored.
		EncryptionKeyManager.encryptionKey = null;
		try {
			// Once a key exists, getEncryptionKey refuses to hand it out, and the key has to be
			// set instead.
			EncryptionKeyManager.getEncryptionKey(context);
			fail("a later process got the key without setting it");
		} catch (PersistenceException expected) {
		}
		assertRefused(pm);
		// A wrong key is accepted when it is set, but both new and existing instances refuse to
		// work with it.
		EncryptionKeyManager.setEncryptionKey("wrong", context);
		assertRefused(new PersistenceManagerImpl(context, new Logger()));
		assertRefused(pm);

		// Setting the original key again restores access, and the stored entry is intact.
		EncryptionKeyManager.setEncryptionKey(key, context);
		assertArrayEquals(b("<e/>"), ((ODataEntryServer) pm.getEntry(server("1"), null).get(0)).getOdataEntry());
	}

	/**
	 * Reading, batch storing and batch deleting must each throw PersistenceException.
	 */
	private static void assertRefused(PersistenceManagerImpl pm) {
		try {
			pm.getEntry(server("1"), null);
			fail("read");
		} catch (PersistenceException expected) {
		}
		try {
			pm.persistEntries(Arrays.asList(server("2")));
			fail("stored");
		} catch (PersistenceException expected) {
		}
		try {
			pm.deleteEntries(Arrays.asList(server("1")));
			fail("deleted");
		} catch (PersistenceException expected) {
		}
	}
}
