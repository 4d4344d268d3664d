// Stand-in for the host spatial server's selection manager (not served): each user's selections
// held in memory.
package standin;

import com.norbero.server.selection.ISelectionManager;
import com.norbero.server.selection.Operator;
import com.norbero.server.user.UserHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

public class SelectionManager implements ISelectionManager
{
    /** User name to entity to selected ids. */
    private final Map<String, Map<String, Collection<String>>> selections = new HashMap<String, Map<String, Collection<String>>>();

    @Override
    public synchronized int update(String entity, Operator operator, Collection<String> ids)
    {
        Collection<String> selection = new LinkedHashSet<String>(ids);
        userSelections().put(entity, selection);
        return selection.size();
    }

    @Override
    public synchronized Collection<String> collect(String entity)
    {
        Collection<String> selection = userSelections().get(entity);
        return selection == null ? new ArrayList<String>() : new ArrayList<String>(selection);
    }

    private Map<String, Collection<String>> userSelections()
    {
        return selections.computeIfAbsent(UserHolder.getUser().getName(), user -> new HashMap<String, Collection<String>>());
    }
}
