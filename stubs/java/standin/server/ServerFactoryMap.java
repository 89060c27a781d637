/*
 * Stand-in for the global server (not the program's code): the factories the server side needs to
 * read the requests the program sends, taken from the program's own remotable classes.
 */
package standin.server;

import com.jalteza.domain.document.remotable.DocumentPollRequest;
import com.jalteza.domain.document.remotable.DocumentUpdate;
import com.jalteza.domain.document.remotable.DocumentUpdateRequest;
import com.jalteza.domain.document.remotable.FileActivityUpdate;
import com.jalteza.domain.document.remotable.IsRatifyServerUpdateRequiredRequest;
import com.jalteza.domain.document.remotable.RatifyRequest;
import com.jalteza.domain.document.remotable.RatifyRequestDocument;
import com.jalteza.domain.document.remotable.RatifyRequestVersionCompressed;
import com.jalteza.domain.document.remotable.VersionUpdate;
import com.jalteza.domain.identity.remotable.AutoRatifyMachineRemotable;
import com.jalteza.domain.identity.remotable.CancelRegisterIdentityRemotable;
import com.jalteza.domain.identity.remotable.DeleteIdentityRemotable;
import com.jalteza.domain.identity.remotable.FindIdentityByEmailRemotable;
import com.jalteza.domain.identity.remotable.FindIdentityRemotable;
import com.jalteza.domain.identity.remotable.FindMachinesRemotable;
import com.jalteza.domain.identity.remotable.IsIdentityServerUpdateRequiredRemotable;
import com.jalteza.domain.identity.remotable.RefreshIdentitiesRemotable;
import com.jalteza.domain.identity.remotable.RefreshLocalIdentityRemotable;
import com.jalteza.domain.identity.remotable.RegisterEmailIdentityRemotable;
import com.jalteza.domain.identity.remotable.RegisterLocalIdentityRemotable;
import com.jalteza.domain.identity.remotable.ReissueEmailChallengeRemotable;
import com.jalteza.domain.identity.remotable.RejectEmailChallengeRemotable;
import com.jalteza.domain.identity.remotable.UnregisterMachineRemotable;
import com.jalteza.domain.identity.remotable.UpdateIdentityRemotable;
import com.jalteza.domain.identity.remotable.UpdateMachineRemotable;
import com.jalteza.infrastructure.marshal.RemotableFactory;
import com.jalteza.infrastructure.marshal.RemotableFactoryMap;
import com.jalteza.infrastructure.network.remotable.PingRemotable;

public class ServerFactoryMap extends RemotableFactoryMap
{
    private static final RemotableFactory[] FACTORIES = {
        PingRemotable.FACTORY,
        RegisterLocalIdentityRemotable.FACTORY,
        RegisterEmailIdentityRemotable.FACTORY,
        RefreshLocalIdentityRemotable.FACTORY,
        RefreshIdentitiesRemotable.FACTORY,
        IsIdentityServerUpdateRequiredRemotable.FACTORY,
        ReissueEmailChallengeRemotable.FACTORY,
        RejectEmailChallengeRemotable.FACTORY,
        CancelRegisterIdentityRemotable.FACTORY,
        FindIdentityRemotable.FACTORY,
        FindIdentityByEmailRemotable.FACTORY,
        FindMachinesRemotable.FACTORY,
        UpdateIdentityRemotable.FACTORY,
        UpdateMachineRemotable.FACTORY,
        DeleteIdentityRemotable.FACTORY,
        UnregisterMachineRemotable.FACTORY,
        AutoRatifyMachineRemotable.FACTORY,
        IsRatifyServerUpdateRequiredRequest.FACTORY,
        RatifyRequest.FACTORY,
        RatifyRequestDocument.FACTORY,
        RatifyRequestVersionCompressed.FACTORY,
        DocumentPollRequest.FACTORY,
        DocumentUpdateRequest.FACTORY,
        DocumentUpdate.FACTORY,
        VersionUpdate.FACTORY,
        FileActivityUpdate.FACTORY,
    };

    public RemotableFactory[] getRemotableFactories()
    {
        return FACTORIES;
    }
}
