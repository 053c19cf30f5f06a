/**
 * CodedException whose title is the share name.
 */
class ShareException extends CodedException {
    ShareException(String share,String msg) {
        // The share name goes first and becomes the title; msg follows.
        super(share,msg);
    }
}
