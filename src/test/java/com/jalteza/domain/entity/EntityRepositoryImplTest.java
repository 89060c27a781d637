/*
 * Exercises the entity repository with identity entities: storing, finding by id and by email
 * index, deletion, optimistic concurrency and unit-of-work binding. store creates each identity
 * inside a unit of work through the factory, so it is committed when inWork returns. Changes are
 * made by setting properties on found entities inside inWork; the commit then writes them, or
 * refuses them when the copy is older than what is stored.
 */
package com.jalteza.domain.entity;

import static org.junit.Assert.*;

import com.jalteza.domain.DomainTestSupport;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityFactory;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityFactory;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.work.ConcurrentWorkException;
import com.jalteza.infrastructure.work.TransactionAbortedException;

import java.net.InetAddress;

import org.junit.Before;
import org.junit.Test;

/**
 * Entities are stored in Berkeley DB, found by id and by index, changed under optimistic
 * concurrency and deleted.
 */
public class EntityRepositoryImplTest extends DomainTestSupport.LayerCase {

    private IdentityEntityRepository identities;

    @Before
    public void setUp() throws Exception {
        identities = (IdentityEntityRepository) app.service(IdentityEntityRepository.class);
    }

    /**
     * Creates and commits an identity with a fresh id and returns the entity made in that unit of
     * work.
     */
    private IdentityEntity store(final String email) throws ApplicationException {
        return (IdentityEntity) app.inWork(new DomainTestSupport.Work() {
            public Object run() throws ApplicationException {
                return ((IdentityEntityFactory) app.service(IdentityEntityFactory.class)).createLocalRepresentation(
                    ((IdentifierFactory) app.service(IdentifierFactory.class)).create(), email);
            }
        });
    }

    @Test(timeout = 60000)
    public void entityIsStoredFoundByIndexAndDeleted() throws Exception {
        final IdentityEntity stored = store("ann@example.com");
        // A second identity is stored so the delete can be shown to leave other index entries in
        // place.
        store("bob@example.com");
        assertEquals(stored.getId(), identities.find(stored.getId()).getId());
        assertEquals(stored.getId(), identities.findByEmail("ann@example.com").getId());
        // An unknown email gives null rather than an exception.
        assertNull(identities.findByEmail("nobody@example.com"));

        app.inWork(new DomainTestSupport.Work() {
            public Object run() {
                // registerForDelete only marks the entity; the delete takes effect when the unit
                // of work commits.
                identities.find(stored.getId()).registerForDelete();
                return null;
            }
        });
        assertNull(identities.find(stored.getId()));
        // Deleting removes the email index entry as well, while the other identity's entry
        // remains.
        assertNull(identities.findByEmail("ann@example.com"));
        assertNotNull(identities.findByEmail("bob@example.com"));
    }

    @Test(timeout = 60000)
    public void changeFromAStaleCopyIsRefused() throws Exception {
        IdentityEntity stored = store("carol@example.com");
        // Two separate finds of the same entity give two copies read at the same stored state.
        final IdentityEntity first = identities.find(stored.getId());
        final IdentityEntity stale = identities.find(stored.getId());
        // This commit moves the stored entity on, so the other copy now holds an older state.
        app.inWork(new DomainTestSupport.Work() {
            public Object run() {
                first.setDisplayName("Carol");
                return null;
            }
        });
        try {
            // Committing the older copy must raise TransactionAbortedException caused by
            // ConcurrentWorkException, and its change must not be written.
            app.inWork(new DomainTestSupport.Work() {
                public Object run() {
                    stale.setDisplayName("Caroline");
                    return null;
                }
            });
            fail("a stale copy overwrote a newer change");
        } catch (TransactionAbortedException expected) {
            assertTrue(expected.getCause() instanceof ConcurrentWorkException);
        }
        // The stored value is still the first change, proving the refused commit wrote nothing.
        assertEquals("Carol", identities.find(stored.getId()).getDisplayName());
    }

    @Test(timeout = 60000)
    public void askingWhetherAnUnchangedEntityIsBoundLeavesItUnchanged() throws Exception {
        final IdentityEntity stored = store("dave@example.com");
        app.inWork(new DomainTestSupport.Work() {
            public Object run() {
                IdentityEntity found = identities.find(stored.getId());
                // Finding the entity and asking these questions must not bind it, so both stay
                // false until the setter runs.
                assertFalse(found.isBoundToActiveUnitOfWork());
                assertFalse(found.isChanged());
                found.setDisplayName("Dave");
                // The setter is what binds the entity, so its change is written when this unit of
                // work commits.
                assertTrue(found.isBoundToActiveUnitOfWork());
                return null;
            }
        });
    }

    @Test(timeout = 60000)
    public void localMachineWithoutANameIsNamedAfterTheHost() throws Exception {
        MachineEntity machine = (MachineEntity) app.inWork(new DomainTestSupport.Work() {
            public Object run() {
                // With no name given, the local machine is expected to be labelled with the host
                // name the JVM reports.
                return ((MachineEntityFactory) app.service(MachineEntityFactory.class)).createLocalMachine();
            }
        });
        assertEquals(InetAddress.getLocalHost().getHostName(), machine.getLabel());
    }
}
