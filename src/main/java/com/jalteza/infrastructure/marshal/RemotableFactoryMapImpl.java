/*
 * Supplies the fixed set of remotable factories that can be rebuilt from incoming data: reply,
 * update and request-result messages from the document, identity and network areas, followed by
 * the remotable exception types. The set lives in one static array shared by every instance. The
 * constructor only forwards the infrastructure context to RemotableFactoryMap, and
 * getRemotableFactories hands that array out. TypedRemotableMarshalHelper and
 * TypedListMarshalHelper turn incoming type codes into factories by calling getFactory on a
 * RemotableFactoryMap such as this one.
 */
package com.jalteza.infrastructure.marshal;

import com.jalteza.domain.document.remotable.DocumentPollReply;
import com.jalteza.domain.document.remotable.DocumentUpdate;
import com.jalteza.domain.document.remotable.DocumentUpdateReply;
import com.jalteza.domain.document.remotable.FileActivityUpdate;
import com.jalteza.domain.document.remotable.IdentifierMap;
import com.jalteza.domain.document.remotable.IsRatifyServerUpdateRequiredReply;
import com.jalteza.domain.document.remotable.RatifyReply;
import com.jalteza.domain.document.remotable.RatifyReplyDocument;
import com.jalteza.domain.document.remotable.RatifyReplyVersion;
import com.jalteza.domain.document.remotable.VersionUpdate;
import com.jalteza.domain.identity.remotable.CancelRegisterIdentityRemotable;
import com.jalteza.domain.identity.remotable.FindMachinesReplyRemotable;
import com.jalteza.domain.identity.remotable.IdentityRemotable;
import com.jalteza.domain.identity.remotable.IsIdentityServerUpdateRequiredReplyRemotable;
import com.jalteza.domain.identity.remotable.RefreshLocalIdentityReplyRemotable;
import com.jalteza.domain.identity.remotable.RegisterIdentityReplyRemotable;
import com.jalteza.domain.identity.remotable.UpdateIdentityReplyRemotable;
import com.jalteza.infrastructure.InfrastructureContext;
import com.jalteza.infrastructure.network.remotable.AcknowledgeRemotable;
import com.jalteza.infrastructure.network.remotable.FingerprintReplyRemotable;
import com.jalteza.infrastructure.network.remotable.IdentityListRemotable;
import com.jalteza.infrastructure.network.remotable.PingRemotable;
import com.jalteza.infrastructure.network.remotable.exception.AuthenticationInvalidSignatureException;
import com.jalteza.infrastructure.network.remotable.exception.AuthenticationMachineNotConfirmedException;
import com.jalteza.infrastructure.network.remotable.exception.CannotCreateIdentityException;
import com.jalteza.infrastructure.network.remotable.exception.EmailChallengeException;
import com.jalteza.infrastructure.network.remotable.exception.IdentityNotFoundException;
import com.jalteza.infrastructure.network.remotable.exception.InvalidRequestException;
import com.jalteza.infrastructure.network.remotable.exception.InvalidRequestVersionException;
import com.jalteza.infrastructure.network.remotable.exception.LicenseEmailHashMismatchException;
import com.jalteza.infrastructure.network.remotable.exception.LicenseExpiredException;
import com.jalteza.infrastructure.network.remotable.exception.LicenseInvalidException;
import com.jalteza.infrastructure.network.remotable.exception.LicenseMachineNotAssociatedException;
import com.jalteza.infrastructure.network.remotable.exception.MachineNotAssociatedException;
import com.jalteza.infrastructure.network.remotable.exception.MachineNotFoundException;
import com.jalteza.infrastructure.network.remotable.exception.NoRegistrationKeyException;
import com.jalteza.infrastructure.network.remotable.exception.RegistrationKeyMismatchException;
import com.jalteza.infrastructure.network.remotable.exception.WrappedException;

public class RemotableFactoryMapImpl extends RemotableFactoryMap {
    /**
     * Holds one FACTORY constant per receivable class: 21 message and reply types, then 16
     * exception types, 37 entries in all. The field is static and not final, and the array itself
     * can be written to, so reassigning it or changing an element changes the set for every
     * instance at once. A new remotable or remotable exception class must have its FACTORY added
     * here to join this set. The trailing comma after the last entry is legal in a Java array
     * initializer.
     */
    private static RemotableFactory[] remotableFactories = new RemotableFactory[]{
        AcknowledgeRemotable.FACTORY,
        FingerprintReplyRemotable.FACTORY,
        RefreshLocalIdentityReplyRemotable.FACTORY,
        RegisterIdentityReplyRemotable.FACTORY,
        IdentityRemotable.FACTORY,
        UpdateIdentityReplyRemotable.FACTORY,
        IdentityListRemotable.FACTORY,
        FindMachinesReplyRemotable.FACTORY,
        CancelRegisterIdentityRemotable.FACTORY,
        IsRatifyServerUpdateRequiredReply.FACTORY,
        RatifyReply.FACTORY,
        RatifyReplyDocument.FACTORY,
        RatifyReplyVersion.FACTORY,
        IdentifierMap.FACTORY,
        DocumentPollReply.FACTORY,
        DocumentUpdateReply.FACTORY,
        DocumentUpdate.FACTORY,
        VersionUpdate.FACTORY,
        FileActivityUpdate.FACTORY,
        PingRemotable.FACTORY,
        IsIdentityServerUpdateRequiredReplyRemotable.FACTORY,
        AuthenticationInvalidSignatureException.FACTORY,
        AuthenticationMachineNotConfirmedException.FACTORY,
        CannotCreateIdentityException.FACTORY,
        EmailChallengeException.FACTORY,
        IdentityNotFoundException.FACTORY,
        InvalidRequestException.FACTORY,
        InvalidRequestVersionException.FACTORY,
        LicenseExpiredException.FACTORY,
        LicenseInvalidException.FACTORY,
        LicenseEmailHashMismatchException.FACTORY,
        LicenseMachineNotAssociatedException.FACTORY,
        MachineNotAssociatedException.FACTORY,
        MachineNotFoundException.FACTORY,
        NoRegistrationKeyException.FACTORY,
        RegistrationKeyMismatchException.FACTORY,
        WrappedException.FACTORY,
    };

    /**
     * Keeps no state of its own and passes the context straight to the superclass. Class
     * initialisation finishes before the first constructor call, so the static array is already
     * complete here, even if the superclass constructor calls getRemotableFactories.
     */
    public RemotableFactoryMapImpl(InfrastructureContext icontext) {
        super(icontext);
    }

    /**
     * Returns the shared array itself, not a copy. Every call on every instance gets the same
     * reference, so a caller that writes into it changes the set for all of them.
     */
    public RemotableFactory[] getRemotableFactories() {
        return remotableFactories;
    }
}
