public final class LevelData {
    
    public int width;
    public int height;
    public int depth;
    
    public int[] pairCounts;
    
    public int layerCount;
    
    public int[][][] layers;
    
    public int[][][] altLayers;
    
    public int[] indexBuffer;
    
    /**
     * lc layers get two pair counts each; ib sizes the index buffer; zero leaves each array null.
     */
    public LevelData(int width, int height, int depth, int lc, int ib) {
        this.width = width;
        this.height = height;
        this.depth = depth;
        
        
        // Assigns the field to itself; it stays null unless lc is positive.
        this.pairCounts = pairCounts;
        
        this.layerCount = lc;
        
        if (lc > 0) {
            this.layers = new int[lc][][];
            this.altLayers = new int[lc][][];

            this.pairCounts = new int[lc * 2];
        }
        
        if (ib > 0) {
            this.indexBuffer = new int[ib];
        }
    }
}
