public final class LevelData {
    
    public int id;
    public int imageCode;
    public int type;
    
    public int[] speakers;
    
    public int textCount;
    
    public int[][][] questions;
    
    public int[][][] answers;
    
    public int[] links;
    
    /**
     * Each text gets two speakers (question and answer); linkCount sizes the links; zero leaves
     * each array null.
     */
    public LevelData(int id, int imageCode, int type, int textCount, int linkCount) {
        this.id = id;
        this.imageCode = imageCode;
        this.type = type;
        
        
        this.textCount = textCount;
        
        if (textCount > 0) {
            this.questions = new int[textCount][][];
            this.answers = new int[textCount][][];

            this.speakers = new int[textCount * 2];
        }
        
        if (linkCount > 0) {
            this.links = new int[linkCount];
        }
    }
}
