/**
 * Declares no methods or constants, so implementing it adds no obligations.
 */
public interface GridContract {

}
