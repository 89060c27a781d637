package com.jalteza.domain.identity.service;

import com.jalteza.domain.DomainContext;
import com.jalteza.domain.dto.Fingerprintable;
import com.jalteza.domain.entity.DomainManagerImpl;
import com.jalteza.domain.identity.IdentityEntity;
import com.jalteza.domain.identity.IdentityEntityFactory;
import com.jalteza.domain.identity.IdentityEntityRepository;
import com.jalteza.domain.identity.IdentityManager;
import com.jalteza.domain.identity.LicenseExpirationWarningEvent;
import com.jalteza.domain.identity.LocalIdentityException;
import com.jalteza.domain.identity.MachineEntity;
import com.jalteza.domain.identity.MachineEntityFactory;
import com.jalteza.domain.identity.MachineEntityRepository;
import com.jalteza.domain.identity.RefreshLocalIdentityResult;
import com.jalteza.domain.identity.dto.IdentityDTO;
import com.jalteza.domain.identity.remotable.IdentityServiceMessenger;
import com.jalteza.domain.identity.remotable.IsIdentityServerUpdateRequiredResult;
import com.jalteza.exception.ApplicationException;
import com.jalteza.infrastructure.InfrastructureContextImpl;
import com.jalteza.infrastructure.identifier.Identifier;
import com.jalteza.infrastructure.identifier.IdentifierFactory;
import com.jalteza.infrastructure.network.NetworkAddressMonitor;
import com.jalteza.infrastructure.network.remotable.exception.LicenseExpiredException;
import com.jalteza.infrastructure.preference.AIPreferenceManager;
import com.jalteza.infrastructure.preference.PreferenceManager;
import com.jalteza.infrastructure.preference.SystemPreferenceManager;
import com.jalteza.util.LicenseUtils;
import com.jalteza.util.Verify;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Manages the local machine and the local identity, caching each after a repository lookup.
 * Registration, confirmation, updates and license expiry go through the identity service. Machine
 * and identity caches are cleared together whenever the machine changes.
 */
public class IdentityManagerImpl extends DomainManagerImpl implements IdentityManager {
  private static final Logger logger = Logger.getLogger(IdentityManagerImpl.class);
  
  private IdentityEntityFactory identityFactory;
  private IdentityEntityRepository identityRepository;
  private MachineEntityFactory machineFactory;
  private MachineEntityRepository machineRepository;

  private IdentityServiceMessenger identityService;
  private IdentifierFactory identifierFactory;
  private NetworkAddressMonitor networkAddressMonitor;

  private MachineEntity localMachine;
  private IdentityEntity localIdentity;
  private final Object localIdentityLock = new Object();
  
  private Date licenseExpireDate;
  private int licenseExpireWarningRange;
  
  public IdentityManagerImpl(DomainContext context) {
    super(context);
  }
  
  protected void doStart() {
    super.doStart();
    
    PreferenceManager pmanager = (PreferenceManager) 
      getContext().getService(SystemPreferenceManager.class);
    // The warning range must be read before findLocalIdentity and any license check. It defaults
    // to 30 days when the preference is absent.
    licenseExpireWarningRange = pmanager.getInt("license.expireWarningRange", 30);

    findLocalIdentity();
  }
  
  protected NetworkAddressMonitor getNetworkAddressMonitor() {
    // Resolved lazily from the context on first use and then cached. The check is not
    // synchronized, so concurrent first calls may each resolve it.
    if (networkAddressMonitor == null) {
      networkAddressMonitor = (NetworkAddressMonitor) 
        getContext().getService(NetworkAddressMonitor.class);
    }
    return networkAddressMonitor;
  }
  
  public Class getEntityClass() {
    return IdentityEntity.class;
  }
  
  public Class getRegistrationKey() {
    return IdentityManager.class;
  }
  
  protected IdentifierFactory getIdentifierFactory() {
    if (identifierFactory == null) {
      identifierFactory = (IdentifierFactory) getContext().getService(IdentifierFactory.class);
    }
    return identifierFactory;
  }

  public IdentityEntityFactory getIdentityFactory() {
    if (identityFactory == null) {
      identityFactory = (IdentityEntityFactory) getEntityFactory();
    }
    return identityFactory;
  }
  
  public IdentityEntityRepository getIdentityRepository() {
    if (identityRepository == null) {
      identityRepository = (IdentityEntityRepository) getEntityRepository();
    }
    return identityRepository;
  }
  
  protected MachineEntityFactory getMachineFactory() {
    if (machineFactory == null) {
      machineFactory = (MachineEntityFactory) getFactory(MachineEntity.class);
    }
    return machineFactory;
  }
  
  protected MachineEntityRepository getMachineRepository() {
    if (machineRepository == null) {
      machineRepository = (MachineEntityRepository) getRepository(MachineEntity.class);
    }
    return machineRepository;
  }
  
  protected IdentityServiceMessenger getIdentityService() {
    if (identityService == null) {
      identityService = (IdentityServiceMessenger) 
        getContext().getService(IdentityServiceMessenger.class);
    }
    return identityService;
  }
  
  private void clearLocalIdentity() {
    synchronized (localIdentityLock) {
      localIdentity = null;
    }
  }

  /**
   * Synchronized on this rather than on localIdentityLock. It clears the identity as well, so a
   * cached identity never outlives the machine cache being reset.
   */
  private synchronized void clearLocalMachine() {
    clearLocalIdentity();
    localMachine = null;
  }

  /**
   * Obtains a reference, maybe a cached reference to the local machine record
   * 
   * @return the local machine entity instance. If this machine was never registered, this
   *  property may be null.
   */
  public MachineEntity getLocalMachine() {
    // Read without a lock, and a null result triggers a repository query each time, so an
    // unregistered machine is looked up on every call.
    MachineEntity machine = localMachine;
    if (machine == null) {
      machine = findLocalMachine();
    }
    return machine;
  }

  /**
   * Obtains a reference, maybe a cached reference to the local identity record
   * 
   * @return the local identity entity instance. If there was never a local machine
   *  created, this property will be null. If the local machine was created but never
   *  confirmed with the source identity server, this property will also be null.
   */
  public IdentityEntity getLocalIdentity() {
    IdentityEntity identity;
    // The cached value is only read under the lock. The repository lookup in findLocalIdentity
    // runs outside it, so two callers may both query when the cache is empty.
    synchronized (localIdentityLock) {
      identity = localIdentity;
    }
    if (identity == null) {
      identity = findLocalIdentity();
    }
    return identity;
  }
  
  /**
   * Clears both caches, since an identity cached for an old machine record must not survive a
   * machine reload.
   */
  public MachineEntity refetchLocalMachine() {
    clearLocalMachine();
    return findLocalMachine();
  }
  
  public IdentityEntity refetchLocalIdentity() {
    clearLocalIdentity();
    return findLocalIdentity();
  }
  
  /**
   * Locates the local identity instance, if one exists, for the local client and the 
   * defined local server. Sets the state of this component with the results.
   * 
   * @return the entity instance, null if there isn't one.
   */
  protected IdentityEntity findLocalIdentity() {
    IdentityEntity identity = getIdentityRepository().findLocalIdentity();
    // Only the assignment is guarded. The repository query above runs without holding the lock.
    synchronized (localIdentityLock) {
      localIdentity = identity;
    }
    if (identity != null) {
      // These context keys are published only when an identity is found. A null result leaves
      // earlier values in place.
      getContext().putRecursive("LOCAL_IDENTITY_ID", identity.getId());
      getContext().putRecursive("LOCAL_IDENTITY_EMAIL", identity.getEmail());
      getContext().putRecursive("LOCAL_IDENTITY_DISPLAY_NAME",identity.getDisplayName());
    }
    return identity;
  }
  
  /**
   * Locates the local machine instance, if it exists. Sets the state of this component with
   * the results. Note that just because a local machine record exists, doesn't mean that 
   * the local client has been "registered" with the server and that an identity exists, 
   * because the client creates the machine record once it is installed but the server needs
   * to recognize it - a process that requires interaction with the end user.
   * 
   * @return the entity instance, null if there isn't one.
   */
  protected MachineEntity findLocalMachine() {
    // Always queries the repository and overwrites the cache, even when a machine is already
    // cached.
    MachineEntity machine = getMachineRepository().findLocalMachine();
    localMachine = machine;
    if (null != machine) {
      // As with the identity keys, a null machine leaves any previously published machine keys
      // untouched.
      getContext().putRecursive("LOCAL_MACHINE_ID", machine.getId());
      getContext().putRecursive("LOCAL_MACHINE_LABEL", machine.getLabel());
    }
    return machine;
  }
  
  public MachineEntity createLocalMachine() {
    return createLocalMachine(null);
  }

  public MachineEntity createLocalMachine(String machineAlias) {
    MachineEntity machine = findLocalMachine();
    // A machine with the same label, compared case-insensitively, lets creation go ahead; a
    // different label throws. Calling createLocalMachine() with no alias throws whenever a local
    // machine already exists, because equalsIgnoreCase(null) is false.
    if (machine != null && 
      !machine.getLabel().equalsIgnoreCase(machineAlias)) 
    {
      throw new IllegalArgumentException(
        "Attempt to create local machine " + machine.getLabel() + 
        " when one already exists: " + machineAlias
      );
    }
    return getMachineFactory().createLocalMachine(machineAlias);
  }
  
  /**
   * Returns true iff a record representing the local machine exists. Note that the server
   * still needs to "register" this machine with an identity such that this machine is
   * formally a part of the network.
   * 
   * @return true iff there is a matching machine entity representing this machine
   */
  public boolean existsLocalMachine() {
    return getLocalMachine() != null;
  }
  
  /**
   * Returns true iff there is a local identity record that matches the defined server, and
   * the local client. 
   * 
   * @return true iff a valid identity exists.
   */
  public boolean existsLocalIdentity() {
    return getLocalIdentity() != null;
  }
  
  public IdentityEntity registerLocalIdentity(String email, String licenseKey) 
    throws ApplicationException 
  {
    Verify.argument(email != null, "Cannot create a local identity with a null email address.");
    Verify.state(existsLocalMachine(),
      "Cannot register local identity " + email + " until a local machine has been created."
    );
    
    // test to ensure no identity has been previously registered
    IdentityEntity suspectedIdentity = getLocalIdentity();
    // Only one local identity may be registered. An existing one is reported instead of being
    // replaced.
    if (suspectedIdentity != null) {
      throw new LocalIdentityException(
        "Attempting to register a redundant local identity for " + 
          getLocalIdentity().getDisplayName() + ". The server may no longer " +
          "recognize your identity. You might need to re-install your client."
      );
    }
    
    // need to assign a new identifier for the identity
    Identifier proposedIdentityId = getIdentifierFactory().create();
    
    // now do it...
    IdentityEntity localIdentity = getIdentityService().registerIdentity(
      getLocalMachine(), proposedIdentityId, email, licenseKey
    );

    // and now re-set the panic values
    InfrastructureContextImpl.putPanicValue("LOCAL_IDENTITY_ID", localIdentity.getId());
    // Panic values are set alongside the context entries below, so both carry the new identity and
    // the machine.
    InfrastructureContextImpl.putPanicValue(
      "LOCAL_IDENTITY_DISPLAY_NAME", localIdentity.getDisplayName()
    );
    InfrastructureContextImpl.putPanicValue("LOCAL_MACHINE_ID", getLocalMachine().getId());
    InfrastructureContextImpl.putPanicValue(
      "LOCAL_MACHINE_LABEL", getLocalMachine().getLabel()
    );
    
    getContext().putRecursive("LOCAL_IDENTITY_ID", localIdentity.getId());
    getContext().putRecursive(
      "LOCAL_IDENTITY_DISPLAY_NAME", localIdentity.getDisplayName()
    );
    getContext().putRecursive("LOCAL_MACHINE_ID", getLocalMachine().getId());
    getContext().putRecursive(
      "LOCAL_MACHINE_LABEL", getLocalMachine().getLabel()
    );
    
    AIPreferenceManager aiPreferenceManager = (AIPreferenceManager)
      getContext().getService(AIPreferenceManager.class);
    // The identity id is stored as its Base64 string and saved at once, so it persists beyond this
    // session.
    aiPreferenceManager.put("user.id", localIdentity.getId().toBase64String());
    aiPreferenceManager.save();
    
    return localIdentity;
  }
  
  public boolean isLocalMachineConfirmed() throws ApplicationException {
    IdentityEntity localIdentity = getLocalIdentity();
    // An identity already stored counts as confirmed without contacting the service. The panic
    // values, context entries and the user.id preference are still republished.
    if (localIdentity != null) {
      InfrastructureContextImpl.putPanicValue("LOCAL_IDENTITY_ID", localIdentity.getId());
      InfrastructureContextImpl.putPanicValue(
        "LOCAL_IDENTITY_DISPLAY_NAME", localIdentity.getDisplayName()
      );
      InfrastructureContextImpl.putPanicValue("LOCAL_MACHINE_ID", getLocalMachine().getId());
      InfrastructureContextImpl.putPanicValue(
        "LOCAL_MACHINE_LABEL", getLocalMachine().getLabel()
      );

      getContext().putRecursive("LOCAL_IDENTITY_ID", localIdentity.getId());
      getContext().putRecursive(
        "LOCAL_IDENTITY_DISPLAY_NAME", localIdentity.getDisplayName()
      );
      getContext().putRecursive("LOCAL_MACHINE_ID", getLocalMachine().getId());
      getContext().putRecursive(
        "LOCAL_MACHINE_LABEL", getLocalMachine().getLabel()
      );

      AIPreferenceManager aiPreferenceManager = (AIPreferenceManager)
        getContext().getService(AIPreferenceManager.class);
      aiPreferenceManager.put("user.id", localIdentity.getId().toBase64String());
      aiPreferenceManager.save();

      return true;  // confirmed already
    }
    MachineEntity machine = getLocalMachine();
    if (machine == null) {
      return false;
    }
    assert machine != null : 
      "There must be a local machine record prior to confirming the local machine.";
    // All identities in the repository are candidates. None means the machine is not yet
    // confirmed, and more than one throws with each id, name and creation date listed.
    List results = getIdentityRepository().find();
    if (results.isEmpty()) {
      return false;
    }
    if (results.size() != 1) {
      String msg = "Attempt to confirm registration detects more than one candidate identity: ";
      boolean isFirst = true;
      for (Iterator iterator = results.iterator(); iterator.hasNext();) {
        IdentityEntity identity = (IdentityEntity) iterator.next();
        // getCreatedTimestamp is taken as milliseconds, which is what new Date expects.
        Date insertDate = new Date(identity.getCreatedTimestamp());
        if (!isFirst) {
          msg += "; ";
        }
        else {
          isFirst = false;
        }
        msg += identity.getId() + " (" + identity.getDisplayName() + 
          ", " + insertDate + ")";
      }
      msg += ".  \nIt is possible that you were originally registered with a " +
        "different server. Please uninstall completely, then re-install.";
      throw new LocalIdentityException(msg);
    }
    IdentityEntity identity = (IdentityEntity) results.get(0);
    RefreshLocalIdentityResult result = getIdentityService().refreshLocalIdentity(machine, identity);
    
    // need to clear to potentially rebuild the "what we have in memory"
    clearLocalMachine();
    
    // License expiry is only checked for a confirmed result, because checkLicenseExpireTime
    // asserts confirmation.
    if (result.isConfirmed()) 
      checkLicenseExpireTime(result);
    
    return result.isConfirmed();
  }
  
  public boolean refreshLocalIdentity() throws ApplicationException {
    RefreshLocalIdentityResult result = getIdentityService().refreshLocalIdentity(
      getLocalMachine(),
      getLocalIdentity()
    );
    
    if (result.isConfirmed()) {
      checkLicenseExpireTime(result);
    }
    
    return result.isConfirmed();
  }


  private void checkLicenseExpireTime(RefreshLocalIdentityResult result) {
    // Callers must pass only confirmed results.
    assert result.isConfirmed() : "Cannot check license expire time on an unconfirmed identity";

    licenseExpireDate = result.getLicenseExpireDate();
    int daysToExpire = LicenseUtils.getDaysToLicenseExpire(licenseExpireDate);
    // The warning fires when strictly fewer days remain than the range. With the default range of
    // 30, 29 days left triggers the event and 30 does not.
    if (daysToExpire < licenseExpireWarningRange) {
      new LicenseExpirationWarningEvent(
        getContext(), licenseExpireDate, daysToExpire
      ).dispatchAsynchronously();
    }
  }

  /**
   * Create a new external identity based on the email address of an invidual that is not
   * the local identity (an invidual using the software). Returns a reference to the new 
   * identity.
   * 
   * @param email the email address with which the new identity is to be associated
   * @return a reference to the new identity
   * @throws ApplicationException thrown if the function fails for any reason
   */

  public IdentityEntity registerEmailIdentity(String email) 
    throws ApplicationException 
  {
    Verify.argument(email != null, 
      "Cannot register an identity with a null email address."
    );
    Verify.state(existsLocalIdentity(),
      "Cannot register identity " + email + ". Cannot determine local identity."
    );
    
    // determine, quickly, if the email address is already registered locally
    IdentityEntity identity = getIdentityRepository().findByEmail(email);
    if (identity != null) {
      return identity;
    }
    
    // need to assign a new identifier for the identity although we know that
    // we may not use it.
    Identifier proposedId = getIdentifierFactory().create();

    return getIdentityService().registerEmailIdentity(
      getLocalMachine(), getLocalIdentity(), proposedId, email
    );
  }
  
  public IsIdentityServerUpdateRequiredResult isIdentityServerUpdateRequired(List identities)
    throws ApplicationException
  {
    Verify.argument(identities != null, 
      "Cannot determine if an update is required for null contact list."
    );
    try {
      IsIdentityServerUpdateRequiredResult result = getIdentityService().
        isIdentityServerUpdateRequired(getLocalMachine(), getLocalIdentity(), identities);
      licenseExpireDate = result.getLicenseExpireTime();
      int daysToExpire = LicenseUtils.getDaysToLicenseExpire(licenseExpireDate);
      if (daysToExpire < licenseExpireWarningRange) {
        new LicenseExpirationWarningEvent(
          getContext(), licenseExpireDate, daysToExpire
        ).dispatchAsynchronously();
      }
      return result;
    } catch (LicenseExpiredException lee) {
      new LicenseExpirationWarningEvent(getContext(), lee).dispatchAsynchronously();
      licenseExpireDate = new Date(lee.getExpirationTime());
      throw lee;
    }
  }
  
  public Date getLicenseExpireDate() throws ApplicationException {
    // licenseExpireDate is only set by checkLicenseExpireTime and isIdentityServerUpdateRequired.
    // Until one of them has run, this throws.
    if (licenseExpireDate == null)
      throw new ApplicationException(
        "Licese expire date not yet set, must first attach to the identity server"
      );
    
    return licenseExpireDate;
  }
  
  /**
   * Find an identity with a given identifier. This method is first going to 
   * try to find the identity locally and if it's not there then remotely.
   * 
   * @param id the identity's identifier. Cannot be null.
   * @return the corresponding identity (if it exists), otherwise null.
   * @throws ApplicationException if anything goes wrong.
   */
  public IdentityEntity findIdentity(Identifier id) 
    throws ApplicationException 
  {
    Verify.argument(id != null, 
      "Cannot find an identity with a null id."
    );
    Verify.state(existsLocalIdentity(),
      "Cannot register identity " + id + ". Did not locate local identity."
    );
    
    // determine, quickly, if the id is already registered locally
    IdentityEntity identity = getIdentityRepository().find(id);
    if (identity != null) {
      return identity;
    }
    
    // nope - must go remote
    return getIdentityService().
      findIdentity(getLocalMachine(), getLocalIdentity(), id);
  }
  
  public IdentityEntity updateLocalIdentity(
    String proposedEmail,
    String licenseKey, String displayName,
    String shortName
  ) throws ApplicationException 
  {
    IdentityEntity identity = getLocalIdentity();
    if (identity == null) {
      return null;
    }
    String originalEmail = identity.getEmail();
    // The email counts as changed only when both the proposed and the stored email are non-null
    // and differ. For example, "a@x" to "b@x" is a change, while a null proposal or a null stored
    // email leaves the email as it is.
    boolean isEmailChanged = (proposedEmail == null || originalEmail == null ||
      originalEmail.equals(proposedEmail)) ? false : true;
    if (isEmailChanged) {
      // The new address is put into the email field only for the updateIdentity call below. Any
      // stale proposed email is cleared so it is not sent along.
      identity.setEmail(proposedEmail);
      identity.setProposedEmail(null);
    }
    // The license key is always overwritten, even with null. Display name and short name, by
    // contrast, keep their current values when null is passed.
    identity.setLicenseKey(licenseKey);
    identity.setDisplayName((displayName == null) ? 
      identity.getDisplayName() : displayName);
    identity.setShortName((shortName == null) ? 
      identity.getShortName() : shortName);
    getIdentityService().updateIdentity(getLocalMachine(), identity);
    // After the service call, the local copy goes back to the original email and keeps the new
    // address only as the proposed email. The email itself is not switched locally by this method.
    if (isEmailChanged) {
      identity.setEmail(originalEmail);
      identity.setProposedEmail(proposedEmail);
    }
    else {
      identity.setProposedEmail(null);
    }
    // Drops the cached identity so the next getLocalIdentity reloads it from the repository
    // instead of returning this modified instance.
    clearLocalIdentity();
    return identity;
  }
  
  public MachineEntity updateLocalMachine(String alias) throws ApplicationException {
    Verify.argument(alias != null, "Cannot update a machine to a null alias.");
    // Re-reads the machine from the repository rather than the cache, so the label is set on a
    // fresh instance.
    MachineEntity machine = findLocalMachine();
    if (machine == null) {
      return null;
    }
    machine.setLabel(alias);
    // The current local identity is sent together with the renamed machine.
    getIdentityService().updateMachine(machine, getLocalIdentity());
    clearLocalMachine();
    return machine;
  }
  
  public MachineEntity updateClientMachine(String alias) throws ApplicationException {
    Verify.argument(alias != null, "Cannot update a machine to a null alias.");
    MachineEntity machine = findLocalMachine();
    if (machine == null) {
      return null;
    }
    // Unlike updateLocalMachine, no service call is made here. The label is set on the fetched
    // instance and the cache is dropped.
    machine.setLabel(alias);
    clearLocalMachine();
    return machine;
  }

  public List findMachines() throws ApplicationException {
    return getIdentityService().findMachines(getLocalMachine());
  }
  
  public void reissueEmailChallenge() throws ApplicationException {
    Verify.state(existsLocalMachine(), "Cannot reissue an email challenge without a local machine.");
    getIdentityService().reissueEmailChallenge(getLocalMachine());
  }
  
  public void rejectEmailChallenge(boolean isEmailAddressChangeChallenge)
    throws ApplicationException
  {
    Verify.state(existsLocalMachine(), "Cannot reject an email challenge without a local machine.");
    getIdentityService().rejectEmailChallenge(getLocalMachine(), isEmailAddressChangeChallenge);
  }

  /**
   * This method accepts a list of identity ids. These ids represent identities that the
   * client knows about. For each identity id in this list, it determines the fingerprint
   * of the identity at the client and sends it as part of the refresh request. The server
   * then returns the latest status of all identities that identify possible change, in fact
   * causing a change to the client.
   * 
   * @param identityIds the list of identities that the client knows about.
   * @return  a list of RefreshIdentityResult object that contain the specific refreshed
   *          state exactly for those identities that identify change. 
   * @throws ApplicationException if anything goes wrong
   */
  public List refreshIdentities(List identityIds) throws ApplicationException {
    Verify.argument(identityIds != null, "Cannot pass a null id list to refresh identities");
    
    IdentityEntityRepository repository = 
      (IdentityEntityRepository) getEntityRepository();
    List fingerprints = new ArrayList(identityIds.size());
    for (int i = 0; i < identityIds.size(); i++) {
      // Elements must be Identifier instances; any other type fails the cast.
      Identifier id = (Identifier) identityIds.get(i);
      // Lookups go straight to the entity repository for each id. An empty list sends two empty
      // lists to the service.
      IdentityEntity identity = repository.find(id);
      Integer fingerprint;
      if (identity == null) {
        // An id with no local record is sent with fingerprint FINGERPRINT_UNKNOWN (-1).
        fingerprint = new Integer(IdentityDTO.FINGERPRINT_UNKNOWN);
      }
      else {
        // Stored identities are assumed to implement Fingerprintable.
        fingerprint = new Integer(((Fingerprintable) identity).getFingerprint());
      }
      // Each fingerprint sits at the same index as its id, so the service can pair the two lists
      // by position.
      fingerprints.add(i, fingerprint);
    }
    return getIdentityService().refreshIdentities(
      getLocalMachine(), identityIds, fingerprints
    );
  }

  public void cancelRegisterIdentity() throws ApplicationException {
    // Requires a local machine, since the call is made with whatever getLocalMachine returns.
    getIdentityService().cancelRegisterIdentity(getLocalMachine());
  }
  
  /**
   * Given an email address, locate and return the remote identity if possible.
   * 
   * @param email the email to check
   * @return the identity if it exists or null if not
   * @throws ApplicationException if something goes wrong
   */
  public IdentityEntity findIdentityByEmail(String email) 
    throws ApplicationException 
  {
    Verify.argument(email != null, 
      "Cannot find an identity with a null email."
    );
    Verify.state(existsLocalIdentity(),
      "Cannot register identity " + email + ". Did not locate local identity."
    );
    
    // determine, quickly, if the email address is already registered locally
    IdentityEntity identity = getIdentityRepository().findByEmail(email);
    if (identity != null) {
      return identity;
    }
    
    // nope - must go remote
    return getIdentityService().
      findIdentityByEmail(getLocalMachine(), email);
  }

  /**
   * Sends a request to the identity server to unregister the current machine.
   * 
   * @return always true once the request has been sent.
   */
  public boolean unregisterMachine() throws ApplicationException {
    getIdentityService().unregisterMachine(getLocalMachine(), getLocalIdentity());
    
    // Returns true whenever the service call does not throw.
    return true;
  }
}
