/*
 * Client-side messenger that turns identity and machine operations into request remotables, sends
 * them over an identity-service transport, and reconciles the replies with the local repositories.
 * Each public method follows one pattern: validate arguments, build a request, send it (almost
 * always on the secure transport), and cast the reply to the expected type. A reply of another
 * type ends in throwApplicationException, which rethrows a RemotableException or wraps anything
 * else. doStart must run before the methods that call checkState, since it resolves every
 * collaborator from the DomainContext and only then marks the messenger available.
 */
package com.jalteza.domain.identity.remotable;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.dto.Fingerprintable;
import com.jalteza.domain.entity.query.EntityQuery;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityFactory;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityFactory;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.domain.identity.RefreshLocalIdentityResult;
import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.domain.persistence.query.Query;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.lifecycle.ManagedLifeCycleImpl;
import com.jalteza.infrastructure.marshal.Remotable;
import com.jalteza.infrastructure.network.remotable.AcknowledgeRemotable;
import com.jalteza.infrastructure.network.remotable.FingerprintReplyRemotable;
import com.jalteza.infrastructure.network.remotable.IdentityListRemotable;
import com.jalteza.infrastructure.network.remotable.IdentityServiceMessageTransport;
import com.jalteza.infrastructure.network.remotable.SecureIdentityServiceMessageTransport;
import com.jalteza.infrastructure.network.remotable.exception.RemotableException;
import com.jalteza.infrastructure.security.KeyManager;
import com.jalteza.infrastructure.security.PublicKeyUtils;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Lifecycle-managed implementation of IdentityServiceMessenger; collaborators are resolved lazily
 * from the shared DomainContext rather than passed in.
 */
public class IdentityServiceMessengerImpl extends ManagedLifeCycleImpl implements IdentityServiceMessenger {
    private static final Logger logger = Logger.getLogger(IdentityServiceMessengerImpl.class);

    private DomainContext context;
    private KeyManager keyManager;
    /**
     * Starts false in the constructor and becomes true only as the last step of doStart, so
     * checkState rejects calls made before every service has been looked up.
     */
    private boolean available;

    /**
     * Used by every request except the update-required check, which goes over the plain transport
     * below.
     */
    private SecureIdentityServiceMessageTransport secureMessageTransport;
    private IdentityServiceMessageTransport clearMessageTransport;

    /**
     * Not resolved in doStart; filled on first use by getIdentifierFactory.
     */
    private IdentifierFactory identifierFactory;
    private IdentityEntityFactory identityFactory;
    private IdentityManager identityManager;
    private IdentityEntityRepository identityRepository;
    private MachineEntityRepository machineRepository;
    private MachineEntityFactory machineFactory;


    /**
     * Only stores the context; no service lookup happens until doStart.
     */
    public IdentityServiceMessengerImpl(DomainContext context) {
        this.context = context;
        this.available = false;
    }

    /**
     * Synchronized so the field assignments and the final available flag are published together to
     * other threads that later call synchronized code.
     */
    synchronized public void doStart() {
        super.doStart();
        keyManager = (KeyManager) context.getService(KeyManager.class);
        secureMessageTransport = (SecureIdentityServiceMessageTransport)
                context.getService(SecureIdentityServiceMessageTransport.class);
        clearMessageTransport = (IdentityServiceMessageTransport)
                context.getService(IdentityServiceMessageTransport.class);
        identityFactory = (IdentityEntityFactory) context.getService(IdentityEntityFactory.class);
        identityRepository = (IdentityEntityRepository) context.getService(IdentityEntityRepository.class);
        identityManager = (IdentityManager) context.getService(IdentityManager.class);
        machineFactory = (MachineEntityFactory) context.getService(MachineEntityFactory.class);
        machineRepository = (MachineEntityRepository) context.getService(MachineEntityRepository.class);
        // Set last so that a lookup failure above leaves the messenger unavailable.
        available = true;
    }

    /**
     * The interface class is returned so the service is found under IdentityServiceMessenger
     * rather than under this implementation class.
     */
    public Class getRegistrationKey() {
        return IdentityServiceMessenger.class;
    }

    /**
     * Guards the methods that depend on doStart having run; the message text is what callers see
     * when startup did not complete.
     */
    private final void checkState() {
        if (!available) {
            throw new IllegalStateException(
                    "Error, messenger is not isAvailable: no global services messenger, check startup log");
        }
    }

    /**
     * Lazy lookup: the first call caches the factory from the context, later calls reuse it.
     */
    protected IdentifierFactory getIdentifierFactory() {
        if (identifierFactory == null) {
            identifierFactory = (IdentifierFactory) context.getService(IdentifierFactory.class);
        }
        return identifierFactory;
    }

    /**
     * Called only from the ClassCastException handlers, so it always throws and the caller never
     * continues with a null reply variable.
     */
    private void throwApplicationException(Remotable reply) throws ApplicationException {
        /*
            It wasn't the reply we expected. It might be an exception. In any case
            throw an ApplicationException.
        */
        if (reply instanceof RemotableException) {
            // A RemotableException reply is the server's error and is rethrown unchanged.
            throw (RemotableException) reply;
        } else {
            // Any other unexpected type is wrapped, with its toString in the message for
            // diagnosis.
            throw new ApplicationException("Unhandled reply type returned: " + reply);
        }

    }

    /**
     * Registers a new identity with the server and returns the matching local entity, reusing a
     * stored one when the returned id is already known.
     */
    public IdentityEntity registerIdentity(MachineEntity clientMachine,
                                           Identifier proposedIdentityId,
                                           String email, String licenseKey)
            throws ApplicationException {
        checkState();
        Verify.argument(email != null, "Cannot register an identity for a null email address.");
        Verify.argument(clientMachine != null, "Cannot register an identity for a null machine.");
        RegisterLocalIdentityRemotable request =
                new RegisterLocalIdentityRemotable(clientMachine, proposedIdentityId, email, licenseKey);
        RegisterIdentityReplyRemotable remotable = null;
        Remotable reply = null;
        try {
            // If the reply is not a RegisterIdentityReplyRemotable, the cast fails and the handler
            // converts the reply into an exception.
            reply = secureMessageTransport.sendMessage(request);
            remotable = (RegisterIdentityReplyRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }
        Identifier id = remotable.getIdentityId();

        assert id != null :
                "Identity messenger returned a null identity id for " + email;
        // An existing local identity takes priority; only when none is stored is a fresh local
        // representation built from the returned id and the given email.
        IdentityEntity identity = identityRepository.find(id);
        if (identity == null) {
            identity = identityFactory.createLocalRepresentation(id, email);
        }
        // The license key is applied in both branches, so a reused identity also gets the key
        // passed to this call.
        identity.setLicenseKey(licenseKey);
        assert identity != null :
                "Identity messenger returned a null identity id for " + email;
        return identity;
    }

    /**
     * Asks the server whether the given identity list needs a server-side update; the reply object
     * itself is returned as the result.
     */
    public IsIdentityServerUpdateRequiredResult isIdentityServerUpdateRequired(MachineEntity clientMachine,
                                                                               IdentityEntity clientIdentity,
                                                                               List identities)
            throws ApplicationException {
        checkState();
        Verify.argument(clientIdentity != null, "user identity cannot be null");
        Verify.argument(clientMachine != null, "machine cannot be null");
        IsIdentityServerUpdateRequiredRemotable request =
                new IsIdentityServerUpdateRequiredRemotable(clientMachine, clientIdentity, identities);

        IsIdentityServerUpdateRequiredReplyRemotable response = null;
        Remotable reply = null;
        try {
            // The only call in this class that goes over the clear (non-secure) transport.
            reply = clearMessageTransport.sendMessage(request);
            response = (IsIdentityServerUpdateRequiredReplyRemotable) reply;
        } catch (ClassCastException cce) {
            throwApplicationException(reply);
        }
        assert response != null;
        return response;
    }

    /**
     * Refreshes one identity and its machines from the server and reports whether the server
     * confirmed the identity, along with the license expiry.
     */
    public RefreshLocalIdentityResult refreshLocalIdentity(MachineEntity machine,
                                                           IdentityEntity identity) throws ApplicationException {
        checkState();
        Verify.argument(identity != null, "user identifier for query cannot be null");
        Verify.argument(machine != null, "machine identifier for query cannot be null");
        // The key manager is passed into the request, as it is for most secure requests here.
        RefreshLocalIdentityRemotable request =
                new RefreshLocalIdentityRemotable(keyManager, machine, identity);
        RefreshLocalIdentityReplyRemotable response = null;
        Remotable reply = null;
        try {
            reply = secureMessageTransport.sendMessage(request);
            response = (RefreshLocalIdentityReplyRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }
        // A null confirmed identity means the server did not confirm it; control then skips to the
        // false result with a zero expiry.
        IdentityRemotable remoteIdentity = response.getConfirmedIdentity();
        if (remoteIdentity != null) {
            // The argument is replaced by the repository copy, so all updates below land on the
            // stored entity; it is assumed to exist locally.
            identity = identityRepository.find(identity.getId());
            // Fingerprints act as change markers: fields are copied only when the local and server
            // values differ, so an unchanged identity is left untouched.
            if (((Fingerprintable) identity).getFingerprint() != remoteIdentity.getFingerprint()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Updating Identity " + remoteIdentity.getDisplayName() +
                            " " + remoteIdentity.getIdentityId());
                }
                identity.setEmail(remoteIdentity.getEmail());
                identity.setProposedEmail(remoteIdentity.getProposedEmail());
                identity.setDisplayName(remoteIdentity.getDisplayName());
                identity.setShortName(remoteIdentity.getShortName());
                identity.setStatus(remoteIdentity.getStatus());
                // License expiry and trial flag come from the reply rather than the identity
                // remotable, and are refreshed only inside the mismatch branch.
                identity.setLicenseExpirationDate(response.getLicenseExpireTime());
                identity.setIsLicenseTrial(response.isLicenseTrial());
                ((Fingerprintable) identity).setFingerprint(remoteIdentity.getFingerprint());
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("No need to Update Identity " + remoteIdentity.getDisplayName() +
                            " " + remoteIdentity.getIdentityId());
                }
            }

            // Each machine in the reply falls into one of three cases: known and changed (update
            // it), unknown (create it), or known and unchanged (log only).
            List machines = response.getMachines();
            for (int i = 0; i < machines.size(); i++) {
                MachineRemotable machineRemotable = (MachineRemotable) machines.get(i);
                MachineEntity relatedMachine = machineRepository.find(machineRemotable.getMachineId());
                // For a known machine with a differing fingerprint, status, label, public key and
                // fingerprint are overwritten from the server copy.
                if (relatedMachine != null
                        && ((Fingerprintable) relatedMachine).getFingerprint() != machineRemotable.getFingerprint()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Need to update machine for " + machineRemotable.getAlias() + " " +
                                machineRemotable.getMachineId());
                    }
                    relatedMachine.setStatus(machineRemotable.getStatus());
                    relatedMachine.setLabel(machineRemotable.getAlias());
                    relatedMachine.setPublicKey(PublicKeyUtils.serializePublicKey(
                            machineRemotable.getPublicKeyRemotable().getPublicKey()));
                    ((Fingerprintable) relatedMachine).setFingerprint(machineRemotable.getFingerprint());
                    // Only machines whose new status is confirmed are attached to the refreshed
                    // identity; others keep their current identity link.
                    if (relatedMachine.isStatusConfirmed()) {
                        relatedMachine.setIdentity(identity);
                    }
                } else if (relatedMachine == null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Need to create a new machine for " + machineRemotable.getAlias() + " " +
                                machineRemotable.getMachineId());
                    }
                    // The public key travels as an object in the remotable and is serialized to
                    // bytes because the factory and setPublicKey take the byte form.
                    byte[] publicKeyBytes =
                            PublicKeyUtils.serializePublicKey(machineRemotable.getPublicKeyRemotable().getPublicKey());
                    // New machines are built as server representations, then given status, label
                    // and fingerprint just as in the update branch.
                    relatedMachine = machineFactory.createServerRepresentation(
                            machineRemotable.getMachineId(), publicKeyBytes, machineRemotable.getAlias());
                    relatedMachine.setStatus(machineRemotable.getStatus());
                    relatedMachine.setLabel(machineRemotable.getAlias());
                    ((Fingerprintable) relatedMachine).setFingerprint(machineRemotable.getFingerprint());
                    if (relatedMachine.isStatusConfirmed()) {
                        relatedMachine.setIdentity(identity);
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Nothing to do with this machine " + machineRemotable.getAlias() + " " +
                                machineRemotable.getMachineId());
                    }
                }
            }
            // For example, a confirmed reply with expiry E yields (true, E), whether or not any
            // field actually changed.
            return new RefreshLocalIdentityResult(true, response.getLicenseExpireTime());
        } else {
            // The false result carries 0L as the expiry because the server gave none.
            return new RefreshLocalIdentityResult(false, 0L);
        }
    }

    /**
     * Registers an email identity for the client machine and returns a new local representation
     * built from the server's identity remotable.
     */
    public IdentityEntity registerEmailIdentity(MachineEntity clientMachine,
                                                IdentityEntity clientIdentity,
                                                Identifier proposedIdentityId, String email)
            throws ApplicationException {
        checkState();
        Verify.argument(clientMachine != null,
                "Cannot register a local identity for a null machine.");
        Verify.argument(clientIdentity != null, "Cannot register email identity with null client identity");
        Verify.argument(proposedIdentityId != null, "Email user identifier cannot be null");
        Verify.argument(email != null, "Cannot register a local identity for a null email address.");
        RegisterEmailIdentityRemotable request =
                new RegisterEmailIdentityRemotable(keyManager, clientMachine, proposedIdentityId, email);
        Remotable reply = null;
        IdentityRemotable remotable = null;
        try {
            reply = secureMessageTransport.sendMessage(request);
            remotable = (IdentityRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }
        // The entity is built straight from the reply without checking the repository first,
        // unlike registerIdentity.
        return identityFactory.createLocalRepresentation(
                remotable.getIdentityId(),
                remotable.getFingerprint(), remotable.getEmail(),
                remotable.getDisplayName(), remotable.getShortName(), remotable.getStatus());
    }

    /**
     * Asks the server to send the email challenge again; success is just an AcknowledgeRemotable
     * reply, and no local state changes.
     */
    public void reissueEmailChallenge(MachineEntity machine)
            throws ApplicationException {
        ReissueEmailChallengeRemotable request = new ReissueEmailChallengeRemotable(machine);
        Remotable reply = null;
        try {
            reply = secureMessageTransport.sendMessage(request);
            AcknowledgeRemotable remotable = (AcknowledgeRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }
    }

    /**
     * Rejects a pending email challenge; the flag tells the server whether it was an
     * address-change challenge. Only an acknowledgement is expected back.
     */
    public void rejectEmailChallenge(MachineEntity machine, boolean isEmailAddressChangeChallenge)
            throws ApplicationException {
        RejectEmailChallengeRemotable request = new RejectEmailChallengeRemotable(machine, isEmailAddressChangeChallenge);
        Remotable reply = null;
        try {
            reply = secureMessageTransport.sendMessage(request);
            AcknowledgeRemotable remotable = (AcknowledgeRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }
    }


    /**
     * Cancels a pending registration on the server, then marks the local unconfirmed identity for
     * deletion.
     */
    public void cancelRegisterIdentity(MachineEntity machine) throws ApplicationException {
        // Precondition: the machine itself must still be unconfirmed, checked before anything is
        // sent.
        Verify.state(machine.isStatusUnconfirmed());
        CancelRegisterIdentityRemotable request = new CancelRegisterIdentityRemotable(machine);
        Remotable reply = null;
        try {
            reply = secureMessageTransport.sendMessage(request);
            AcknowledgeRemotable remotable = (AcknowledgeRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }

        // Find the identity and delete it.
        Query query = new EntityQuery(context.getEntityContext(), new Class[]{IdentityDTO.class});
        // The lookup is by status alone, so it relies on there being exactly one unconfirmed
        // identity locally.
        query.pushFilterTerm(IdentityDTO.STATUS, "=", "UNCONFIRMED");
        List results = query.executeImmediate();
        // The assertion only runs with assertions enabled; with an empty result, get(0) below
        // throws IndexOutOfBoundsException.
        assert results.size() == 1 : "Expecting only one instance of an unconfirmed identity.";

        // The state check re-confirms what the filter selected before the entity is deleted.
        IdentityEntity identity = (IdentityEntity) results.get(0);
        Verify.state(identity.isStatusUnconfirmed());

        // Deletion is registered with the current unit of work instead of being done directly, so
        // it happens together with that unit's other changes.
        context.getCurrentUnitOfWork().registerDeleted(identity);

    }

    /**
     * Sends known identity ids and fingerprints, then merges each returned identity into the
     * repository, creating missing ones; the returned list follows the server's order.
     */
    public List refreshIdentities(MachineEntity machine, List identityIds, List fingerprints)
            throws ApplicationException {
        RefreshIdentitiesRemotable request =
                new RefreshIdentitiesRemotable(keyManager, machine, identityIds, fingerprints);
        IdentityListRemotable response = null;
        Remotable reply = null;
        try {
            reply = secureMessageTransport.sendMessage(request);
            response = (IdentityListRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }
        List results = new ArrayList();
        IdentityEntity identity;
        // The server returns only the identities it sends back in the reply; ids not in it are
        // neither returned nor modified here.
        List remotables = response.getIdentityRemotables();
        for (Iterator iterator = remotables.iterator(); iterator.hasNext();) {
            IdentityRemotable identityRemotable = (IdentityRemotable) iterator.next();
            identity = identityRepository.find(identityRemotable.getIdentityId());
            // An unknown id yields a new local representation carrying all server fields including
            // the fingerprint.
            if (identity == null) {
                identity = identityFactory.createLocalRepresentation(identityRemotable.getIdentityId(),
                        identityRemotable.getFingerprint(), identityRemotable.getEmail(),
                        identityRemotable.getDisplayName(), identityRemotable.getShortName(),
                        identityRemotable.getStatus());
            } else {
                // Known identities get email, display name, short name, status and fingerprint
                // overwritten; the proposed email is not touched on this path.
                identity.setEmail(identityRemotable.getEmail());
                identity.setDisplayName(identityRemotable.getDisplayName());
                identity.setShortName(identityRemotable.getShortName());
                identity.setStatus(identityRemotable.getStatus());
                ((Fingerprintable) identity).setFingerprint(identityRemotable.getFingerprint());
            }
            // New and updated entities both go into the result, so its size equals the number of
            // remotables returned.
            results.add(identity);
        }
        return results;
    }

    /**
     * Looks up an identity by email on the server and wraps the reply in a new local
     * representation, without consulting the repository.
     */
    public IdentityEntity findIdentityByEmail(MachineEntity clientMachine, String email) throws ApplicationException {
        Verify.argument(email != null, "Email address cannot be null");
        FindIdentityByEmailRemotable request = new FindIdentityByEmailRemotable(keyManager, clientMachine, email);
        IdentityRemotable response = null;
        Remotable reply = null;
        try {
            reply = secureMessageTransport.sendMessage(request);
            response = (IdentityRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }
        // If the server's reply was an exception remotable, control never reaches here because the
        // handler above has already thrown.
        return identityFactory.createLocalRepresentation(
                response.getIdentityId(),
                response.getFingerprint(), response.getEmail(),
                response.getDisplayName(), response.getShortName(), response.getStatus());
    }

    /**
     * Fetches the server's machine list for the client and returns only those machines already
     * stored locally, after refreshing them from the server copy.
     */
    public List findMachines(MachineEntity clientMachine) throws ApplicationException {
        checkState();
        Verify.argument(clientMachine != null, "Client machine cannot be null");
        FindMachinesRemotable request = new FindMachinesRemotable(keyManager, clientMachine);
        FindMachinesReplyRemotable response = null;
        Remotable reply = null;
        try {
            reply = secureMessageTransport.sendMessage(request);
            response = (FindMachinesReplyRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }

        List machineRemotables = response.getMachines();
        // Sized to the server list as an upper bound; machines unknown locally are skipped, so the
        // result can be shorter.
        List machines = new ArrayList(machineRemotables.size());
        for (int i = 0; i < machineRemotables.size(); i++) {
            MachineRemotable machineRemotable = (MachineRemotable) machineRemotables.get(i);
            MachineEntity relatedMachine = machineRepository.find(machineRemotable.getMachineId());
            // Unlike refreshLocalIdentity, no fingerprint check and no creation: every known
            // machine is overwritten unconditionally.
            if (relatedMachine != null) {
                relatedMachine.setStatus(machineRemotable.getStatus());
                relatedMachine.setLabel(machineRemotable.getAlias());
                relatedMachine.setPublicKey(PublicKeyUtils.serializePublicKey(
                        machineRemotable.getPublicKeyRemotable().getPublicKey()));
                ((Fingerprintable) relatedMachine).setFingerprint(machineRemotable.getFingerprint());
                machines.add(relatedMachine);
            }
        }
        return machines;
    }

    /**
     * Looks up a candidate identity by id on the server; the client identity is validated but the
     * request is built from the machine and candidate id only.
     */
    public IdentityEntity findIdentity(MachineEntity clientMachine,
                                       IdentityEntity clientIdentity, Identifier candidateIdentityId)
            throws ApplicationException {
        checkState();
        Verify.argument(clientMachine != null,
                "Cannot find an identity where requestor provides a null machine.");
        Verify.argument(clientIdentity != null,
                "Cannot find an identity where requestor provides a null identity.");
        Verify.argument(candidateIdentityId != null,
                "Cannot find an identity for a null id.");
        FindIdentityRemotable request =
                new FindIdentityRemotable(keyManager, clientMachine, candidateIdentityId);
        IdentityRemotable response = null;
        Remotable reply = null;
        try {
            reply = secureMessageTransport.sendMessage(request);
            response = (IdentityRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }
        // Each call produces a new local representation, even if the repository already holds an
        // entity with this id.
        return identityFactory.createLocalRepresentation(
                response.getIdentityId(),
                response.getFingerprint(), response.getEmail(),
                response.getDisplayName(), response.getShortName(), response.getStatus());
    }

    /**
     * Pushes the client identity to the server, then stores the license expiry and new fingerprint
     * from the reply on the same entity.
     */
    public void updateIdentity(MachineEntity clientMachine, IdentityEntity clientIdentity)
            throws ApplicationException {
        checkState();
        Verify.argument(clientMachine != null,
                "Cannot update an identity where requestor provides a null machine.");
        Verify.argument(clientIdentity != null,
                "Cannot update an identity where requestor provides a null identity.");
        UpdateIdentityRemotable request =
                new UpdateIdentityRemotable(keyManager, clientMachine, clientIdentity);
        UpdateIdentityReplyRemotable response = null;
        Remotable reply = null;
        try {
            reply = secureMessageTransport.sendMessage(request);
            response = (UpdateIdentityReplyRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }
        // Storing the server's fingerprint keeps a later refreshLocalIdentity from seeing a
        // mismatch and overwriting these fields.
        clientIdentity.setLicenseExpirationDate(response.getLicenseExpireTime());
        ((Fingerprintable) clientIdentity).setFingerprint(response.getFingerprint());
    }

    /**
     * Pushes machine data to the server and records the fingerprint the server assigned to the
     * machine.
     */
    public void updateMachine(MachineEntity clientMachine, IdentityEntity clientIdentity)
            throws ApplicationException {
        checkState();
        Verify.argument(clientMachine != null,
                "Cannot update a machine where requestor provides a null machine.");
        Verify.argument(clientIdentity != null,
                "Cannot update a machine where requestor provides a null identity.");
        UpdateMachineRemotable request =
                new UpdateMachineRemotable(keyManager, clientMachine, clientIdentity);
        FingerprintReplyRemotable response = null;
        Remotable reply = null;
        try {
            reply = secureMessageTransport.sendMessage(request);
            response = (FingerprintReplyRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }
        // The fingerprint is read as an int and written onto the entity passed in, not onto a
        // repository copy.
        int fingerprint = response.getFingerprint();
        ((Fingerprintable) clientMachine).setFingerprint(fingerprint);
    }

    /**
     * Asks the server to delete the candidate identity; only an acknowledgement is checked and no
     * local entity is removed here.
     */
    public void deleteIdentity(MachineEntity clientMachine, IdentityEntity clientIdentity,
                               Identifier candidateIdentityId)
            throws ApplicationException {
        checkState();
        Verify.argument(clientMachine != null, "Source clientMachine cannot be null, authentication required");
        Verify.argument(candidateIdentityId != null, "Identifier to delete cannot be null");

        DeleteIdentityRemotable request =
                new DeleteIdentityRemotable(keyManager, clientMachine, candidateIdentityId);
        Remotable reply = null;
        try {
            // The cast result is not used; the cast exists only so that an unexpected reply type
            // reaches the handler.
            reply = secureMessageTransport.sendMessage(request);
            AcknowledgeRemotable remotable = (AcknowledgeRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }
    }

    /**
     * Unregisters the client machine for the given identity on the server; as with deleteIdentity,
     * success is an acknowledgement and local entities are left unchanged.
     */
    public void unregisterMachine(MachineEntity clientMachine, IdentityEntity clientIdentity)
            throws ApplicationException {
        checkState();
        Verify.argument(clientMachine != null, "Client machine cannot be null.");
        Verify.argument(clientIdentity != null, "Client identity cannot be null.");
        UnregisterMachineRemotable request = new UnregisterMachineRemotable(keyManager, clientMachine, clientIdentity);
        Remotable reply = null;
        try {
            // Same acknowledgement pattern: a RemotableException reply is rethrown and any other
            // non-acknowledgement is wrapped in an ApplicationException.
            reply = secureMessageTransport.sendMessage(request);
            AcknowledgeRemotable remotable = (AcknowledgeRemotable) reply;
        } catch (ClassCastException ex) {
            throwApplicationException(reply);
        }


    }

}
