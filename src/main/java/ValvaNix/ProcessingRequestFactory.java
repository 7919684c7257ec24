/*
 * Runs a request through the base execute, then filters it with a ResultFilterProcessor wrapping
 * that response and returns the merged result.
 */
package ValvaNix;

public class ProcessingRequestFactory extends RequestFactoryBase
{
    public ProcessingRequestFactory(final ExecutionContext ctx) {
        super(ctx);
    }

    public ServerResponse executeWithFilter(final ProcessingRequest request) throws Exception {
        final ServerResponse result = execute(request);
        final ResultFilterProcessor filter = new ResultFilterProcessor(result);
        return filter.filter(request);
    }
}
