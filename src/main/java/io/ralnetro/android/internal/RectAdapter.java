/*
 * Reads an Android Rect from either an object with left, top, right and bottom fields or an array
 * of at least four integers. Any other starting token throws IllegalStateException.
 */
package io.ralnetro.android.internal;

import android.graphics.Rect;

final class RectAdapter implements ValueReader {

    @Override
    public final Object read(JsonReader json) {
        Rect rect = new Rect();
        
        switch (json.peek()) {
        
            case BEGIN_OBJECT: {
                json.beginObject();
                // Missing keys leave that side at 0 from new Rect(), and unknown keys have their
                // values skipped so the reader stays aligned. A repeated key keeps its last value:
                // {"left":1,"x":9,"left":3} gives left 3, top 0, right 0, bottom 0.
                while (json.hasNext()) {
                    String name = json.nextName();
                    if ("left".equals(name)) {
                        rect.left = json.nextInt();
                    } else if ("top".equals(name)) {
                        rect.top = json.nextInt();
                    } else if ("right".equals(name)) {
                        rect.right = json.nextInt();
                    } else if ("bottom".equals(name)) {
                        rect.bottom = json.nextInt();
                    } else {
                        json.skipValue();
                    }
                }
                json.endObject();
                break;
            }
        
            case BEGIN_ARRAY: {
                json.beginArray();
                rect.left = json.nextInt();
                rect.top = json.nextInt();
                rect.right = json.nextInt();
                rect.bottom = json.nextInt();
                // Elements after the fourth are skipped, so [1,2,3,4,5] reads as left 1, top 2,
                // right 3, bottom 4, and endArray still sees the closing bracket.
                while (json.hasNext()) {
                    json.skipValue();
                }
                json.endArray();
                break;
            }
                
            default:
                throw new IllegalStateException("Unexpected token: " + json.peek());
        }
        return rect;
    }
    
}
