/**
 * Animates a short-lived sprite effect: the constructor picks the sprite row and timing from kind,
 * and advance is called once per tick. Each call counts timer down; at zero it re-arms to 2 and
 * adds stepSize to stage. Kind 0 finishes once stage passes 5. Kinds 2 and 3 finish on their first
 * step and rise one pixel every tick.
 */
public final class Effect 
{
    public int x;        
    public int y;        
    public int kind;     
    public int spriteY;    
    public byte stage;   
    public byte timer;       
    public byte stepSize;    
    public boolean done;

    public Effect(int x, int y, byte kind) 
    {
	    this.x = x;
	    this.y = y;
	    this.kind = kind;
        // The sprite row is kind times 16, e.g. kind 1 gives 16; kinds 2 and 3 replace it with 32.
        this.spriteY = this.kind << 4;
        this.stage =  0;
        this.timer = 3;            
	    this.stepSize = 1;
        this.done = false;
	    switch (this.kind)
	    {
	        case 3:
	        case 2:
		    this.stage = (byte)((this.kind == 2) ? 0 : 1);
		        this.spriteY = 32;
		        this.stepSize = 0;
		        this.timer = 12;
		        return;
	    }
    }

    public final boolean advance() 
    {        
	    // For kind 0 the first step comes on the third call and later ones every second call, so
	    // stage reaches 6 and sets done on call 13; kinds 2 and 3 set done on call 12, having
	    // risen 12 pixels.
	    this.timer -= 1;
        if (this.timer == 0) 
        {
    	    this.timer = 2;
    	    this.stage = (byte)(this.stage + this.stepSize);
    	    switch (this.kind) 
    	    {
        	    case 3:
        	    case 2:
        	        this.done = true;
                    break;                  
        	    case 0:
        	        if (this.stage > 5) this.done = true;
                    break;
                default:
    	    }
        }
        switch (this.kind)
        {
        case 3:
        case 2:
            this.y--;
        case 1:
        case 0:
        }	    
        return true;
    }
}
