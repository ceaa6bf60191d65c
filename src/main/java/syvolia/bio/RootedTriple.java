/*
 * Tallies votes for three alternative splits numbered 0, 1 and 2 and reports which one, if any,
 * leads. addSplit accumulates the counts, clear resets them, and the query methods read the
 * current tallies.
 */
package syvolia.bio;

class RootedTriple {

    private int a;
    private int b;
    private int c;

    public void addSplit(int id) {
        // Ids outside 0 to 2 are silently ignored.
        switch(id) {
            case(0):
                a++;
                break;
            case(1):
                b++;
                break;
            case(2):
                c++;
                break;
            default:
                break;
        }
    }

    public void clear() {
        a=0;
        b=0;
        c=0;
    }

    public boolean isPure() {
        switch(getMax()) {
        case(-1):      return false;
            // A leader is pure only when it beats the other two combined: [5 2 2] is pure, [4 2 2]
            // is not.
            case(0): if( a > ( b + c ) ) return true; else return  false;
            case(1): if( b > ( a + c ) ) return true; else return  false;
            case(2): if( c > ( b + a ) ) return true; else return  false;
        }
        return false;
    }



    public int getMax() {
        if(a>b&&a>c) return 0;
        if(b>a&&b>c) return 1;
        if(c>a&&c>b) return 2;
        // A tie for first gives -1, for example [3 3 1].
        return -1;
    }


    /*
     * Fills data with the index of the dominant split (or -1 if none) and its weight.
     */
    public int [] getMaxWeight(int [] data) {
        int ti = getMax();
        switch(ti) {
            // When a split leads, the weight is always 1 and not its count.
            case(0): data[0]=0; data[1]=1; break;
            case(1): data[0]=1; data[1]=1; break;
            case(2): data[0]=2; data[1]=1; break;
            default:
                data[0]=-1;
            data[1]=0; break;
        }
        return data;
    }

    public String toString() {
        return "[" + a + " " + b + " " + c + "]";
    }


}
