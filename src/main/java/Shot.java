/**
 * Models a projectile. The constructor sets its start offset, sprite, hit box and life from kind.
 * move advances it once per tick and wraps x at 512. It dies when life runs out, y goes below 104
 * or y goes above -128. collide tests a rectangle against the shot's box for a matching owner and
 * marks the shot dead on a hit. Player.fire creates owner 0, kind 0 shots, and Enemy.fire creates
 * owner 1, kind 1 shots.
 */
public final class Shot
{
    public int x;        
    public int y;        
    public int dx;        
    public int dy;        
    public int hitX;        
    public int hitWidth;    
    public int hitHeight;
    public int spriteX;
    public int spriteY;
    public int owner;
    public int life;
    public byte kind;
    public boolean dead = false;

    public Shot(int owner, byte kind, int x, int y, int dx, int dy)
    {
        this.kind = kind;
        this.owner = owner;
        this.dx = dx;
        this.dy = dy;        
        this.hitWidth = 16;    
        this.hitHeight = 16;
        this.x = x;
        this.y = y;
        switch (this.kind)
        {
        case 1:
            this.y += 16;
            this.spriteX = 42;
            this.spriteY = 0;
            this.hitWidth = 6;    
            this.hitHeight = 6;
            // An enemy shot lasts 64 moves in a 6 by 6 box.
            this.life = 64;
            return;
        case 0:
            // A player shot starts 12 pixels ahead when facing right and lasts 8 moves, covering
            // 128 pixels at 16 per move with a 16 by 1 box.
            if (this.dx > 0) this.x += 12;
            this.y += 8;
            this.spriteX = 48;
            this.spriteY = 0;
            this.hitWidth = 16;    
            this.hitHeight = 1;
            this.life = 8;
            return;
        }
    }

    public final void move()
    {
        if (this.life > 0)
        {
            this.life--;
            this.x += this.dx;
            this.y += this.dy;
            if (this.x > 512) this.x -= 512;
            else if (this.x < 0) this.x += 512;
            if (this.y > 104)
            {
                this.dead = true;
                return;
            }
            if (this.y < -128) this.dead = true;
        } 
        else this.dead = true;       
    }
    
    /**
     * Horizontally it uses hitX, not x, so the result depends on what was last stored there. Edges
     * count as touching: hitX 100, width 16 against distX 110, width 8 hits, since 110 ≤ 116 and
     * 118 ≥ 100.
     */
    public final boolean collide(int distX, int distY, int width, int height, int targetOwner)
    {
        // A shot of another owner is not marked dead.
        if (this.owner != targetOwner) return false;
        int highX = this.hitX + this.hitWidth;
        int highY = this.y + this.hitHeight;
        if (distX <= highX && distX + width >= this.hitX 
        && distY <= highY && distY + height >= this.y)
        {
            this.dead = true;
            return true;
        }
        return false;        
    }
}
