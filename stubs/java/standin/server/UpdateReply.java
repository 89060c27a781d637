/*
 * Stand-in for the global server (not the program's code): a reply in DocumentUpdateReply's own
 * wire form (its marshaling type, a list of documents), read by the program with its own class.
 */
package standin.server;

import com.jalteza.domain.document.remotable.DocumentUpdateReply;
import com.jalteza.infrastructure.marshal.Marshaler;
import com.jalteza.infrastructure.marshal.Remotable;

import java.io.IOException;
import java.util.List;

class UpdateReply implements Remotable
{
    private final List documents;

    UpdateReply(List documents)
    {
        this.documents = documents;
    }

    public void marshal(Marshaler marshaler) throws IOException
    {
        marshaler.writeList(documents);
    }

    public int getMarshalingType()
    {
        return DocumentUpdateReply.FACTORY.getMarshalingType();
    }

    public String toLogString()
    {
        return "DocumentUpdateReply documents=" + documents.size();
    }
}
