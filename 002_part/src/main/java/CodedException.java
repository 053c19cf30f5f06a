/**
 * Checked exception holding a title and a detail, shown as "title: detail".
 */
class CodedException extends Exception {
    String title,detail;

    CodedException(String title,String detail) {
        this.title=title;
        this.detail=detail;
    }

    public String toString() {
        return title+": "+detail;
    }
}
