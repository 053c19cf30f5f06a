/**
 * Contract for registering a named machine with a file manager frame.
 */
interface RemoteRegistrar {
    void register(FileManagerFrame frame, String name, String machine, String encoding, boolean connect) throws CodedException;
}
