importClass(java.lang.Math);

// PARAMETER START
var width = 1;
var height = 1;
// PARAMETER END

print("hypotenuse: " + Math.hypot(width, height));
