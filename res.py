"""Run by the build: unpacks the classes of the AAR argv[1], and packages src/main/res with the type
ids of R.java, where aapt gives attr=1, drawable=2, layout=3, string=4, id=5."""
import struct, subprocess, sys, zipfile

APK = 'target/resources.ap_'
NEW_ID = {1: 5, 2: 1, 3: 3, 4: 4, 5: 2}

zipfile.ZipFile(sys.argv[1]).extract('classes.jar', 'target/monitor')
subprocess.run(['aapt', 'package', '-f', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res',
                '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', APK], check=True)
with zipfile.ZipFile(APK) as apk:
    entries = [(info, bytearray(apk.read(info))) for info in apk.infolist()]
with zipfile.ZipFile(APK, 'w') as apk:
    for info, data in entries:
        if info.filename == 'resources.arsc':
            package = 12 + struct.unpack_from('<I', data, 16)[0]  # after the table's header and string pool
            pool = package + struct.unpack_from('<I', data, package + 268)[0] + 28
            offsets = struct.unpack_from('<5I', data, pool)
            struct.pack_into('<5I', data, pool, *[offsets[old - 1] for old in (2, 5, 3, 4, 1)])
            chunk = package + struct.unpack_from('<H', data, package + 2)[0]
            while chunk < len(data):
                kind, _, size = struct.unpack_from('<HHI', data, chunk)
                if kind in (0x0201, 0x0202):
                    data[chunk + 8] = NEW_ID[data[chunk + 8]]
                chunk += size
        for i in range(0, len(data) - 7, 4):
            if data[i:i + 4] == b'\x08\x00\x00\x01' and data[i + 7] == 0x7f and data[i + 6] in NEW_ID:
                data[i + 6] = NEW_ID[data[i + 6]]
        apk.writestr(info, bytes(data))
