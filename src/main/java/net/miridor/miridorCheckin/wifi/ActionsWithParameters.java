package net.miridor.miridorCheckin.wifi;

class ActionsWithParameters<T>
{
    private final Action action;
    private T parameter;

    ActionsWithParameters(Action action, T parameter)
    {
        super();

        this.action = action;
        this.parameter = parameter;
    }

    public Action getAction()
    {
        return (this.action);
    }

    public T getParameter()
    {
        return (this.parameter);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        ActionsWithParameters that = (ActionsWithParameters) o;

        return action.equals(that.action);
    }

    @Override
    public int hashCode()
    {
        return action.hashCode();
    }

    @Override
    public String toString()
    {
        return "ActionsWithParameters{" + "action=" + action + ", parameter=" + parameter + '}';
    }
}
