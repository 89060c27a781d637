/*
 * Builds resource macros by trying the inherited create first and falling back to a separate
 * infrastructure factory when that attempt yields null. The list of domain macro classes comes
 * from getMacroClasses. It resolves each class by its fully qualified name the first time it is
 * needed and keeps the result in a static field, so every instance of this factory shares one
 * cache. Resolution goes through loadClass, which turns a missing class into an unchecked
 * NoClassDefFoundError. The infrastructure factory is supplied once at construction and is
 * consulted only from create, after the inherited create has returned null.
 */
package com.jalteza.domain.resource;

import com.jalteza.infrastructure.resource.InfrastructureMacroFactoryImpl;
import com.jalteza.infrastructure.resource.ResourceMacro;
import com.jalteza.infrastructure.resource.ResourceMacroFactory;

import java.lang.reflect.InvocationTargetException;

/**
 * Subclass of the shared macro factory base: the inherited create is tried first, and this class
 * adds the domain class list and the fallback step.
 */
public class DomainMacroFactoryImpl extends ResourceMacroFactory {

  /**
   * Fallback factory, typed as the base class so create can call its create method the same way it
   * calls super.create; it is final and set only by the constructor.
   */
  private final ResourceMacroFactory infrastructureMacroFactory;
  /**
   * The parameter is narrowed to the infrastructure implementation, so only that subtype can be
   * plugged in as the fallback. No null check is made here: a null shows up later as a
   * NullPointerException in create, and only when the inherited lookup returns null for a name.
   */
  public DomainMacroFactoryImpl(InfrastructureMacroFactoryImpl infrastructureMacroFactory) {
    this.infrastructureMacroFactory = infrastructureMacroFactory;
  }

  /**
   * Returns a fresh array on every call, but its elements are the cached Class objects, so
   * repeated calls yield arrays holding the same references. Each element follows one pattern: if
   * its static field is still null, loadClass resolves the name and the assignment both stores and
   * yields the Class; otherwise the stored value is reused.
   */
  protected Class[] getMacroClasses() {
      // Elements are evaluated left to right. Example: on the first call acknowledgedMacroClass is
      // null, so AcknowledgedMacro is loaded and stored; on the second call the field is non-null
      // and the load is skipped. If one name fails to resolve, the NoClassDefFoundError ends the
      // whole call and no array is returned. The entries before it stay cached, the failing field
      // stays null, and the entries after it are not touched, so a later call retries from that
      // entry onward.
      return new Class[] {         
          acknowledgedMacroClass == null ? (acknowledgedMacroClass = loadClass("com.jalteza.domain.resource.macro.AcknowledgedMacro")) : acknowledgedMacroClass,
          alternatesMacroClass == null ? (alternatesMacroClass = loadClass("com.jalteza.domain.resource.macro.AlternatesMacro")) : alternatesMacroClass,
          newAlternatesMacroClass == null ? (newAlternatesMacroClass = loadClass("com.jalteza.domain.resource.macro.NewAlternatesMacro")) : newAlternatesMacroClass,
          authorMacroClass == null ? (authorMacroClass = loadClass("com.jalteza.domain.resource.macro.AuthorMacro")) : authorMacroClass,
          authorCreateFailMacroClass == null ? (authorCreateFailMacroClass = loadClass("com.jalteza.domain.resource.macro.AuthorCreateFailMacro")) : authorCreateFailMacroClass,
          authorCreateFailShortMacroClass == null ? (authorCreateFailShortMacroClass = loadClass("com.jalteza.domain.resource.macro.AuthorCreateFailShortMacro")) : authorCreateFailShortMacroClass,
          authorLatestMacroClass == null ? (authorLatestMacroClass = loadClass("com.jalteza.domain.resource.macro.AuthorLatestMacro")) : authorLatestMacroClass,
          authorLatestShortMacroClass == null ? (authorLatestShortMacroClass = loadClass("com.jalteza.domain.resource.macro.AuthorLatestShortMacro")) : authorLatestShortMacroClass,
          authorShortMacroClass == null ? (authorShortMacroClass = loadClass("com.jalteza.domain.resource.macro.AuthorShortMacro")) : authorShortMacroClass,
          browsetoMacroClass == null ? (browsetoMacroClass = loadClass("com.jalteza.domain.resource.macro.BrowsetoMacro")) : browsetoMacroClass,
          buildNumberMacroClass == null ? (buildNumberMacroClass = loadClass("com.jalteza.domain.resource.macro.BuildNumberMacro")) : buildNumberMacroClass,
          byMacroClass == null ? (byMacroClass = loadClass("com.jalteza.domain.resource.macro.ByMacro")) : byMacroClass,
          byEndMacroClass == null ? (byEndMacroClass = loadClass("com.jalteza.domain.resource.macro.ByEndMacro")) : byEndMacroClass,
          byFromMacroClass == null ? (byFromMacroClass = loadClass("com.jalteza.domain.resource.macro.ByFromMacro")) : byFromMacroClass,
          capitalizeMacroClass == null ? (capitalizeMacroClass = loadClass("com.jalteza.domain.resource.macro.CapitalizeMacro")) : capitalizeMacroClass,
          ccMacroClass == null ? (ccMacroClass = loadClass("com.jalteza.domain.resource.macro.CcMacro")) : ccMacroClass,
          clearhistoryMacroClass == null ? (clearhistoryMacroClass = loadClass("com.jalteza.domain.resource.macro.ClearhistoryMacro")) : clearhistoryMacroClass,
          computerMacroClass == null ? (computerMacroClass = loadClass("com.jalteza.domain.resource.macro.ComputerMacro")) : computerMacroClass,
          controlStatusMacroClass == null ? (controlStatusMacroClass = loadClass("com.jalteza.domain.resource.macro.ControlStatusMacro")) : controlStatusMacroClass,
          dirMacroClass == null ? (dirMacroClass = loadClass("com.jalteza.domain.resource.macro.DirMacro")) : dirMacroClass,
          emailMacroClass == null ? (emailMacroClass = loadClass("com.jalteza.domain.resource.macro.EmailMacro")) : emailMacroClass,
          fileActivityMacroClass == null ? (fileActivityMacroClass = loadClass("com.jalteza.domain.resource.macro.FileActivityMacro")) : fileActivityMacroClass,
          fileinemailtoMacroClass == null ? (fileinemailtoMacroClass = loadClass("com.jalteza.domain.resource.macro.FileinemailtoMacro")) : fileinemailtoMacroClass,
          filenameMacroClass == null ? (filenameMacroClass = loadClass("com.jalteza.domain.resource.macro.FilenameMacro")) : filenameMacroClass,
          filenameMasterMacroClass == null ? (filenameMasterMacroClass = loadClass("com.jalteza.domain.resource.macro.FilenameMasterMacro")) : filenameMasterMacroClass,
          filenameWrapperMacroClass == null ? (filenameWrapperMacroClass = loadClass("com.jalteza.domain.resource.macro.FilenameWrapperMacro")) : filenameWrapperMacroClass,
          filenameExpectedMacroClass == null ? (filenameExpectedMacroClass = loadClass("com.jalteza.domain.resource.macro.FilenameExpectedMacro")) : filenameExpectedMacroClass,
          fontMacroClass == null ? (fontMacroClass = loadClass("com.jalteza.domain.resource.macro.FontMacro")) : fontMacroClass,
          fromMacroClass == null ? (fromMacroClass = loadClass("com.jalteza.domain.resource.macro.FromMacro")) : fromMacroClass,
          identityMacroClass == null ? (identityMacroClass = loadClass("com.jalteza.domain.resource.macro.IdentityMacro")) : identityMacroClass,
          identityconfirmMacroClass == null ? (identityconfirmMacroClass = loadClass("com.jalteza.domain.resource.macro.IdentityconfirmMacro")) : identityconfirmMacroClass,
          identityrejectMacroClass == null ? (identityrejectMacroClass = loadClass("com.jalteza.domain.resource.macro.IdentityrejectMacro")) : identityrejectMacroClass,
          identityShortMacroClass == null ? (identityShortMacroClass = loadClass("com.jalteza.domain.resource.macro.IdentityShortMacro")) : identityShortMacroClass,
          inEmailMacroClass == null ? (inEmailMacroClass = loadClass("com.jalteza.domain.resource.macro.InEmailMacro")) : inEmailMacroClass,
          latestMacroClass == null ? (latestMacroClass = loadClass("com.jalteza.domain.resource.macro.LatestMacro")) : latestMacroClass,
          latestcopyMacroClass == null ? (latestcopyMacroClass = loadClass("com.jalteza.domain.resource.macro.LatestcopyMacro")) : latestcopyMacroClass,
          latestNewMacroClass == null ? (latestNewMacroClass = loadClass("com.jalteza.domain.resource.macro.LatestNewMacro")) : latestNewMacroClass,
          latestVersionAttachMacroClass == null ? (latestVersionAttachMacroClass = loadClass("com.jalteza.domain.resource.macro.LatestVersionAttachMacro")) : latestVersionAttachMacroClass,
          licensedateMacroClass == null ? (licensedateMacroClass = loadClass("com.jalteza.domain.resource.macro.LicensedateMacro")) : licensedateMacroClass,          
          licenseRemainingDaysMacroClass == null ? (licenseRemainingDaysMacroClass = loadClass("com.jalteza.domain.resource.macro.LicenseRemainingDaysMacro")) : licenseRemainingDaysMacroClass,
          licenserequestMacroClass == null ? (licenserequestMacroClass = loadClass("com.jalteza.domain.resource.macro.LicenserequestMacro")) : licenserequestMacroClass,
          licensereverifyMacroClass == null ? (licensereverifyMacroClass = loadClass("com.jalteza.domain.resource.macro.LicensereverifyMacro")) : licensereverifyMacroClass,
          linkMacroClass == null ? (linkMacroClass = loadClass("com.jalteza.domain.resource.macro.LinkMacro")) : linkMacroClass,
          mailtoMacroClass == null ? (mailtoMacroClass = loadClass("com.jalteza.domain.resource.macro.MailtoMacro")) : mailtoMacroClass,
          manyCopiesMacroClass == null ? (manyCopiesMacroClass = loadClass("com.jalteza.domain.resource.macro.ManyCopiesMacro")) : manyCopiesMacroClass,
          masterMacroClass == null ? (masterMacroClass = loadClass("com.jalteza.domain.resource.macro.MasterMacro")) : masterMacroClass,
          multisourceversionnoMacroClass == null ? (multisourceversionnoMacroClass = loadClass("com.jalteza.domain.resource.macro.MultisourceversionnoMacro")) : multisourceversionnoMacroClass,
          multisourceversionyesMacroClass == null ? (multisourceversionyesMacroClass = loadClass("com.jalteza.domain.resource.macro.MultisourceversionyesMacro")) : multisourceversionyesMacroClass,
          newerMasterMacroClass == null ? (newerMasterMacroClass = loadClass("com.jalteza.domain.resource.macro.NewerMasterMacro")) : newerMasterMacroClass,
          newestmasterNMacroClass == null ? (newestmasterNMacroClass = loadClass("com.jalteza.domain.resource.macro.NewestmasterNMacro")) : newestmasterNMacroClass,
          newestmasterSMacroClass == null ? (newestmasterSMacroClass = loadClass("com.jalteza.domain.resource.macro.NewestmasterSMacro")) : newestmasterSMacroClass,
          newestversionNMacroClass == null ? (newestversionNMacroClass = loadClass("com.jalteza.domain.resource.macro.NewestversionNMacro")) : newestversionNMacroClass,
          newestversionSMacroClass == null ? (newestversionSMacroClass = loadClass("com.jalteza.domain.resource.macro.NewestversionSMacro")) : newestversionSMacroClass,
          noshortcutMacroClass == null ? (noshortcutMacroClass = loadClass("com.jalteza.domain.resource.macro.NoshortcutMacro")) : noshortcutMacroClass,
          notMacroClass == null ? (notMacroClass = loadClass("com.jalteza.domain.resource.macro.NotMacro")) : notMacroClass,
          onecopydirMacroClass == null ? (onecopydirMacroClass = loadClass("com.jalteza.domain.resource.macro.OnecopydirMacro")) : onecopydirMacroClass,
          onecopyshortMacroClass == null ? (onecopyshortMacroClass = loadClass("com.jalteza.domain.resource.macro.OnecopyshortMacro")) : onecopyshortMacroClass,
          oneCopyShortLatestMacroClass == null ? (oneCopyShortLatestMacroClass = loadClass("com.jalteza.domain.resource.macro.OneCopyShortLatestMacro")) : oneCopyShortLatestMacroClass,
          oneCopyShortMasterMacroClass == null ? (oneCopyShortMasterMacroClass = loadClass("com.jalteza.domain.resource.macro.OneCopyShortMasterMacro")) : oneCopyShortMasterMacroClass,
          oneCopyShortFileLatestMacroClass == null ? (oneCopyShortFileLatestMacroClass = loadClass("com.jalteza.domain.resource.macro.OneCopyShortFileLatestMacro")) : oneCopyShortFileLatestMacroClass,
          oneCopyShortDirFileLatestMacroClass == null ? (oneCopyShortDirFileLatestMacroClass = loadClass("com.jalteza.domain.resource.macro.OneCopyShortDirFileLatestMacro")) : oneCopyShortDirFileLatestMacroClass,
          openLatestFileMacroClass == null ? (openLatestFileMacroClass = loadClass("com.jalteza.domain.resource.macro.OpenLatestFileMacro")) : openLatestFileMacroClass,
          ownerMacroClass == null ? (ownerMacroClass = loadClass("com.jalteza.domain.resource.macro.OwnerMacro")) : ownerMacroClass,
          ownerMasterMacroClass == null ? (ownerMasterMacroClass = loadClass("com.jalteza.domain.resource.macro.OwnerMasterMacro")) : ownerMasterMacroClass,
          ownerMasterShortMacroClass == null ? (ownerMasterShortMacroClass = loadClass("com.jalteza.domain.resource.macro.OwnerMasterShortMacro")) : ownerMasterShortMacroClass,
          ownerParentMacroClass == null ? (ownerParentMacroClass = loadClass("com.jalteza.domain.resource.macro.OwnerParentMacro")) : ownerParentMacroClass,
          ownerParentShortMacroClass == null ? (ownerParentShortMacroClass = loadClass("com.jalteza.domain.resource.macro.OwnerParentShortMacro")) : ownerParentShortMacroClass,
          ownerPrevMacroClass == null ? (ownerPrevMacroClass = loadClass("com.jalteza.domain.resource.macro.OwnerPrevMacro")) : ownerPrevMacroClass,
          ownerPrevShortMacroClass == null ? (ownerPrevShortMacroClass = loadClass("com.jalteza.domain.resource.macro.OwnerPrevShortMacro")) : ownerPrevShortMacroClass,
          ownerShortMacroClass == null ? (ownerShortMacroClass = loadClass("com.jalteza.domain.resource.macro.OwnerShortMacro")) : ownerShortMacroClass,
          parentMasterMacroClass == null ? (parentMasterMacroClass = loadClass("com.jalteza.domain.resource.macro.ParentMasterMacro")) : parentMasterMacroClass,
          pathnameMacroClass == null ? (pathnameMacroClass = loadClass("com.jalteza.domain.resource.macro.PathnameMacro")) : pathnameMacroClass,
          polltimeMacroClass == null ? (polltimeMacroClass = loadClass("com.jalteza.domain.resource.macro.PolltimeMacro")) : polltimeMacroClass,
          postponeUpdateMacroClass == null ? (postponeUpdateMacroClass = loadClass("com.jalteza.domain.resource.macro.PostponeUpdateMacro")) : postponeUpdateMacroClass,
          referenceFilenameMacroClass == null ? (referenceFilenameMacroClass = loadClass("com.jalteza.domain.resource.macro.ReferenceFilenameMacro")) : referenceFilenameMacroClass,
          releasecontrolMacroClass == null ? (releasecontrolMacroClass = loadClass("com.jalteza.domain.resource.macro.ReleasecontrolMacro")) : releasecontrolMacroClass,
          saveTimeMacroClass == null ? (saveTimeMacroClass = loadClass("com.jalteza.domain.resource.macro.SaveTimeMacro")) : saveTimeMacroClass,
          showmeMacroClass == null ? (showmeMacroClass = loadClass("com.jalteza.domain.resource.macro.ShowmeMacro")) : showmeMacroClass,
          showDashboardMacroClass == null ? (showDashboardMacroClass = loadClass("com.jalteza.domain.resource.macro.ShowDashboardMacro")) : showDashboardMacroClass,
          takecontrolMacroClass == null ? (takecontrolMacroClass = loadClass("com.jalteza.domain.resource.macro.TakecontrolMacro")) : takecontrolMacroClass,
          themasterMacroClass == null ? (themasterMacroClass = loadClass("com.jalteza.domain.resource.macro.ThemasterMacro")) : themasterMacroClass,
          theMasterDocMacroClass == null ? (theMasterDocMacroClass = loadClass("com.jalteza.domain.resource.macro.TheMasterDocMacro")) : theMasterDocMacroClass,          
          toMacroClass == null ? (toMacroClass = loadClass("com.jalteza.domain.resource.macro.ToMacro")) : toMacroClass,
          updateAppMacroClass == null ? (updateAppMacroClass = loadClass("com.jalteza.domain.resource.macro.UpdateAppMacro")) : updateAppMacroClass,
          verifiedMacroClass == null ? (verifiedMacroClass = loadClass("com.jalteza.domain.resource.macro.VerifiedMacro")) : verifiedMacroClass,
          vgiconlabelMacroClass == null ? (vgiconlabelMacroClass = loadClass("com.jalteza.domain.resource.macro.VgiconlabelMacro")) : vgiconlabelMacroClass,
          youAuthorMacroClass == null ? (youAuthorMacroClass = loadClass("com.jalteza.domain.resource.macro.YouAuthorMacro")) : youAuthorMacroClass,
          youAuthorShortMacroClass == null ? (youAuthorShortMacroClass = loadClass("com.jalteza.domain.resource.macro.YouAuthorShortMacro")) : youAuthorShortMacroClass
      };
  }

  /**
   * Resolves a macro for resourceName in two stages: the inherited create first, then the
   * infrastructure factory if the first stage produced null. The checked reflection exceptions in
   * the throws clause can come from either stage and are not caught here, so an exception in the
   * first stage ends the call without trying the fallback.
   */
  public ResourceMacro create(String resourceName)
      throws IllegalAccessException, InstantiationException, InvocationTargetException {
    // A non-null result here wins outright; the infrastructure factory is never asked about a name
    // the first stage already answered.
    ResourceMacro macro = super.create(resourceName);
    // Null is the only signal for falling back; an exception from the first stage never reaches
    // this check.
    if (macro == null) {
      // Example: for a name the first stage does not know, super.create returns null and this call
      // decides the result; if it also returns null, create returns null to its caller.
      macro = infrastructureMacroFactory.create(resourceName);
    }
    return macro;
  }

  
  /**
   * Lazily filled cache of resolved macro classes, one field per entry of getMacroClasses. The
   * fields are static and package-private, so they are shared by every instance of this factory
   * and visible to other classes in the package. Each stays null until getMacroClasses first
   * reaches its entry. The null check and store there are not synchronized, so two threads
   * arriving together may both resolve the same entry and each write the Class it got.
   */
  static Class acknowledgedMacroClass;
  static Class alternatesMacroClass;
  static Class newAlternatesMacroClass;
  static Class authorMacroClass;
  static Class authorCreateFailMacroClass;
  static Class authorCreateFailShortMacroClass;
  static Class authorLatestMacroClass;
  static Class authorLatestShortMacroClass;
  
  static Class authorShortMacroClass;

  static Class browsetoMacroClass;
  static Class buildNumberMacroClass;
  static Class byMacroClass;
  static Class byEndMacroClass;
  static Class byFromMacroClass;
  static Class capitalizeMacroClass;
  static Class ccMacroClass;
  static Class clearhistoryMacroClass;
  static Class computerMacroClass;
  static Class controlStatusMacroClass;
  static Class dirMacroClass;
  static Class emailMacroClass;
  static Class fileActivityMacroClass;
  static Class fileinemailtoMacroClass;
  static Class filenameMacroClass;
  static Class filenameMasterMacroClass;
  static Class filenameWrapperMacroClass;
  static Class filenameExpectedMacroClass;
  static Class fontMacroClass;
  static Class fromMacroClass;
  static Class identityMacroClass;
  static Class identityconfirmMacroClass;
  static Class identityrejectMacroClass;
  static Class identityShortMacroClass;
  static Class inEmailMacroClass;
  static Class latestMacroClass;
  static Class latestcopyMacroClass;
  static Class latestNewMacroClass;
  static Class latestVersionAttachMacroClass;
  static Class licensedateMacroClass;
  static Class licenseRemainingDaysMacroClass;
  static Class licenserequestMacroClass;
  static Class licensereverifyMacroClass;
  static Class linkMacroClass;
  static Class mailtoMacroClass;
  static Class manyCopiesMacroClass;
  static Class masterMacroClass;
  static Class multisourceversionnoMacroClass;
  static Class multisourceversionyesMacroClass;
  static Class newerMasterMacroClass;
  static Class newestmasterNMacroClass;
  static Class newestmasterSMacroClass;
  static Class newestversionNMacroClass;
  static Class newestversionSMacroClass;
  static Class noshortcutMacroClass;
  static Class notMacroClass;
  static Class onecopydirMacroClass;
  static Class onecopyshortMacroClass;
  static Class oneCopyShortLatestMacroClass;
  static Class oneCopyShortMasterMacroClass;
  static Class oneCopyShortFileLatestMacroClass;
  static Class oneCopyShortDirFileLatestMacroClass;
  static Class openLatestFileMacroClass;
  static Class ownerMacroClass;
  static Class ownerMasterMacroClass;
  static Class ownerMasterShortMacroClass;
  static Class ownerParentMacroClass;
  static Class ownerParentShortMacroClass;
  static Class ownerPrevMacroClass;
  static Class ownerPrevShortMacroClass;
  static Class ownerShortMacroClass;
  static Class parentMasterMacroClass;
  static Class pathnameMacroClass;
  static Class polltimeMacroClass;
  static Class postponeUpdateMacroClass;
  static Class referenceFilenameMacroClass;
  static Class releasecontrolMacroClass;
  static Class saveTimeMacroClass;
  static Class showmeMacroClass;
  static Class showDashboardMacroClass;
  static Class takecontrolMacroClass;
  static Class themasterMacroClass;
  static Class theMasterDocMacroClass;
  static Class toMacroClass;
  static Class updateAppMacroClass;
  static Class verifiedMacroClass;
  static Class vgiconlabelMacroClass;
  static Class youAuthorMacroClass;
  /**
   * Every field read in getMacroClasses must be declared in this block or the class does not
   * compile; a field declared here but left out of that array is never filled and stays null.
   */
  static Class youAuthorShortMacroClass;

  /**
   * Resolves a fully qualified class name through Class.forName, which uses this class's defining
   * class loader and runs the target's static initializers on first resolution. The checked
   * ClassNotFoundException is rethrown as an unchecked NoClassDefFoundError, so the calls can sit
   * inside the array initializer of getMacroClasses without a throws clause or try block there.
   */
  private static Class loadClass(String name) {
    try {
      // Class.forName can also throw LinkageError or ExceptionInInitializerError for a class that
      // is found but cannot be linked or initialized; those are not caught and propagate unchanged
      // to the caller of getMacroClasses.
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // initCause keeps the original ClassNotFoundException reachable as the cause of the new
      // error. Because initCause returns Throwable, the result is cast back to
      // NoClassDefFoundError so it can be thrown as an Error without being declared.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
