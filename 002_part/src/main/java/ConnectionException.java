/**
 * CodedException whose title is the machine name.
 */
class ConnectionException extends CodedException {
    ConnectionException(String machine,String msg) {
        // The machine name goes first and becomes the title; msg follows.
        super(machine,msg);
    }
}
